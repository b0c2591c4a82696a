/*
 * Reconciles each account's type between the accounts table and the AccountManager user data
 * stored under key "type". migrate walks every row of the accounts table and passes the cursor to
 * syncAccountType. That method looks up the system account whose name is the row's _id and copies
 * the type in whichever direction it is missing; on a conflict, the AccountManager value wins. The
 * cursor is closed in finally even when a step throws.
 */
package ru.pelraro.data.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.sql.SQLException;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From55To56", logLevel = Level.D)
public class AccountTypeMigration55To56 extends BaseMigration implements Migration {

    private static final Log log = Log.getLog(AccountTypeMigration55To56.class);
    private AccountManager accountManager;

    protected AccountTypeMigration55To56(Context context) {
        super(context);
        accountManager = AccountManager.get(context.getApplicationContext());
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        Cursor c = null;
        try {
            c = db.query("accounts", null, null, null, null, null, null);
            while (null != c && c.moveToNext()) {
                syncAccountType(db, c);
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * Reads the current row only and never moves the cursor, so migrate's loop controls iteration.
     */
    private void syncAccountType(SQLiteDatabase db, Cursor c) {
        final String id = c.getString(c.getColumnIndex("_id"));
        final String dbType = c.getString(c.getColumnIndex("type"));

        final Account account = new Account(id, "park.exchange.client.app");
        final String amType = accountManager.getUserData(account, "type");

        final ContentValues values = new ContentValues();
        // AccountManager wins on any non-null amType that differs from dbType. For example, db "A"
        // with manager "B" rewrites the row to "B", and an empty db value with manager "B" also
        // writes "B".
        if ((TextUtils.isEmpty(dbType) && !TextUtils.isEmpty(amType)) || (null != amType && !amType.equals(dbType))) {
            // update type in db
            values.put("type", amType);
            db.update("accounts", values, "_id=?", new String[]{id});

        } else if (!TextUtils.isEmpty(dbType) && TextUtils.isEmpty(amType)) {
            // set db type into account manager
            accountManager.setUserData(account, "type", dbType);
        } else if (TextUtils.isEmpty(dbType) && TextUtils.isEmpty(amType)) {
            final String defaultTypeStr = Authenticator.Type.DEFAULT.toString();
            values.put("type", defaultTypeStr);
            db.update("accounts", values, "_id=?", new String[]{id});
            accountManager.setUserData(account, "type", defaultTypeStr);
        }
    }
}
