/*
 * Copies per-account data from the accounts table into AccountManager. For each row, order_number
 * is stored as user data and active_session as the "ru.pelraro" auth token on the matching system
 * account. migrate calls updateAccounts, which walks the table ordered by _id and calls the static
 * setAccountOrderAndToken once per row. The log line is written in finally even if a step throws.
 */
package ru.pelraro.data.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.auth.AccountUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From36To37", logLevel = Level.V)
public class Migration36To37 extends BaseMigration implements Migration {

    private static final Log log = Log.getLog(Migration36To37.class);

    public Migration36To37(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        try {
            updateAccounts(db, getContext());
        } finally {
            log.i("finish migration from 35 to 36");
        }

    }

    private void updateAccounts(SQLiteDatabase db, Context ctx) {
        Cursor c = null;
        try {
            // An empty table makes moveToFirst return false, so no account is touched; the cursor
            // is still closed in finally.
            c = db.query("accounts", null, null, null, null, null, "_id");
            if (c.moveToFirst()) {
                do {
                    String acc = c.getString(c.getColumnIndex("_id"));
                    String session = c.getString(c.getColumnIndex("active_session"));
                    String password = c.getString(c.getColumnIndex("password"));
                    int orderNumber = c.getInt(c.getColumnIndex("order_number"));
                    // Each call fetches the full list of system accounts again, so the work grows
                    // with the row count times the account count.
                    setAccountOrderAndToken(ctx, acc, password, orderNumber, session);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stores orderNumber as decimal user data (3 becomes "3") and the session as the "ru.pelraro"
     * auth token, on every system account of this type named accName.
     */
    static void setAccountOrderAndToken(Context context, String accName, String password, int orderNumber, String session) {
        log.i("alter accounts" + accName);
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        List<Account> allAccounts = AccountUtils.toList(accountManager.getAccountsByType("park.exchange.client.app"));
        for (Account account : allAccounts) {
            // Matching uses exact, case-sensitive equality, so a row whose _id differs from every
            // system account name in any character changes nothing.
            if (account.name.equals(accName)) {
                accountManager.setUserData(account, "order_number", String.valueOf(orderNumber));
                accountManager.setAuthToken(account, "ru.pelraro", session);
            }
        }
    }
}
