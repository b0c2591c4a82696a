/*
 * Turns on syncing for every system account of type park.exchange.client.app by marking it
 * syncable and set to sync automatically for the park.exchange.client.app.content authority. The
 * database argument is never touched, since all work goes through AccountManager and
 * ContentResolver, and the finish message is logged in finally even if a call throws.
 */
package ru.pelraro.data.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import ru.pelraro.auth.AccountUtils;
import ru.pelraro.util.log.Log;

public class AccountSyncMigration38To39 extends BaseMigration implements Migration {
    private static final Log log = Log.getLog(AccountSyncMigration38To39.class);

    public AccountSyncMigration38To39(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        try {
            final Context ctx = getContext().getApplicationContext();
            final AccountManager am = AccountManager.get(ctx);
            final List<Account> allAccounts = AccountUtils.toList(am.getAccountsByType("park.exchange.client.app"));
            for (Account account : allAccounts) {
                // A value of 1 marks the account as syncable for this authority; 0 would mark it
                // not syncable.
                ContentResolver.setIsSyncable(account, "park.exchange.client.app.content", 1);
                ContentResolver.setSyncAutomatically(account, "park.exchange.client.app.content", true);
            }
        } finally {
            log.i("finish migration From38To39");
        }
    }
}
