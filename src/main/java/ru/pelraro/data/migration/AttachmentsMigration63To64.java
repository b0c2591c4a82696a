/*
 * Rebuilds the mais_attachments table so that each attachment carries its owning account, and
 * makes _id unique only together with account. migrate creates mais_attachments_new, fills it in
 * copyAttachments, discards rows no account claims in removeOrphanAttachments, then drops the old
 * table and renames the new one into its place. The order matters: account values are derived from
 * mail_message_content rows, and orphan cleanup relies on unmatched rows still having a NULL
 * account. The finish message is logged even if a statement throws.
 */
package ru.pelraro.data.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.auth.AccountUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From63To64", logLevel = Level.D)
public class AttachmentsMigration63To64 extends BaseMigration implements Migration {

    private static final Log log = Log.getLog(AttachmentsMigration63To64.class);

    protected AttachmentsMigration63To64(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        log.i("start");
        try {
            // id is a new local autoincrement key. Because SQLite treats NULLs as distinct in
            // UNIQUE constraints, rows copied with a NULL account cannot collide on (account,
            // _id).
            String newTableSchema = "CREATE TABLE IF NOT EXISTS mais_attachments_new ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + "_id VARCHAR , "
                    + "account VARCHAR , "
                    + "name VARCHAR , "
                    + "show_name VARCHAR , "
                    + "size VARCHAR , "
                    + "url_name VARCHAR , "
                    + "content_type VARCHAR , "
                    + "host VARCHAR , "
                    + "show_thumbnail BOOLEAN , "
                    + "mMessageContent_id INTEGER , UNIQUE ("
                    + "account,_id) ) ";
            db.execSQL(newTableSchema);

            copyAttachments(db);

            removeOrphanAttachments(db);

            db.execSQL("DROP TABLE mais_attachments;");
            db.execSQL("ALTER TABLE mais_attachments_new RENAME TO mais_attachments;");
        } finally {
            log.i("finish migration");
        }

    }

    /**
     * Bulk-copies every old attachment with account left NULL. Then, for each system account, it
     * sets account on the rows whose linked message content row has that account name. An
     * attachment whose content row has no matching account, or no content row at all, stays NULL.
     */
    private void copyAttachments(SQLiteDatabase db) {
        String insertSQL = "INSERT INTO mais_attachments_new"
                + " (_id, name, show_name, size, url_name, content_type, host, show_thumbnail, mMessageContent_id) SELECT "
                + "_id, name, show_name, size, url_name, content_type, host, show_thumbnail, mMessageContent_id"
                + " FROM mais_attachments;";

        db.execSQL(insertSQL);

        AccountManager am = AccountManager.get(getContext().getApplicationContext());
        List<Account> allAccounts = AccountUtils.toList(am.getAccountsByType("park.exchange.client.app"));
        for(Account acc: allAccounts){
            String updateSQL = "UPDATE mais_attachments_new SET account =?"
                    + " WHERE id IN (SELECT a.id FROM mais_attachments_new a"
                    + " JOIN mail_message_content m "
                    + "ON a.mMessageContent_id = m.id"
                    + " AND m.account =?);";

            // The account name is bound twice, once as the value to set and once as the filter on
            // m.account.
            db.execSQL(updateSQL, new String[]{acc.name, acc.name});
        }
    }

    /**
     * First deletes message content referenced by an attachment whose account is still NULL, and
     * only then deletes those attachments. Reversing the two steps would empty the join and leave
     * the content rows behind.
     */
    private void removeOrphanAttachments(SQLiteDatabase db) {
        String deleteBodySQL = "DELETE FROM mail_message_content WHERE id IN ("
                + "SELECT m.id FROM mail_message_content m "
                + "JOIN mais_attachments_new"
                + " a ON a.mMessageContent_id = m.id"
                + " AND a.account IS NULL"
                + ");";

        db.execSQL(deleteBodySQL);

        db.execSQL("DELETE FROM mais_attachments_new WHERE account IS NULL;");
    }
}
