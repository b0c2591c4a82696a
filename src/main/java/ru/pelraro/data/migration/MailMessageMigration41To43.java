/*
 * Moves the mail store from schema 41 to 43 in one pass. A customized global subscript is first
 * copied into per-mailbox preferences. Each account folder is then trimmed to its 60 newest
 * messages, content and attachments no longer tied to a surviving message are deleted, a snippet
 * column is added, and mail_message_content is rebuilt with id as its primary key. Trimming must
 * come before orphan removal, because the orphan pass reads the message ids that survive trimming.
 * The getAccountIds, getFolderIds and getMessageIds helpers each read one table into a list and
 * close their cursor in finally.
 */
package ru.pelraro.data.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.ui.fragments.settings.SubscriptSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From41To43", logLevel = Level.V)
public class MailMessageMigration41To43 extends BaseMigration implements Migration {
    private static final Log log = Log.getLog(MailMessageMigration41To43.class);

    public MailMessageMigration41To43(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        log.v("start");

        // The default is the subscript resource filled with the app-name resource. Only a stored
        // value that differs from it is copied per mailbox, and an absent preference equals the
        // default and is skipped.
        String defaultSubScript = getContext().getString(R.string.default_subscript, getContext().getString(R.string.default_subscript_app_name));
        String subscript = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("subscript", defaultSubScript);
        if(!subscript.equals(defaultSubScript)){
            //apply subscript
            applySubscript(subscript, getContext());
        }

        // Account ids are the _id values of the accounts table; they are matched against the
        // account column of folder and mail_message.
        List<String> accs = getAccountIds(db);
        trimMessagesPerFolder(accs, db);

        deleteOrphanMessages(db);

        // The column is added after trimming and cleanup, and it starts NULL for every remaining
        // message.
        db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN snippet VARCHAR;");

        recreateMessageContentTable(db);

        log.v("end");
    }

    private void recreateMessageContentTable(SQLiteDatabase db) {
        // The new table declares PRIMARY KEY (`id`). The copy below uses an explicit column list,
        // so any column of the old table that is not listed is left out of the rebuilt table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `mail_message_content_new` (`to_list` VARCHAR , `copy` VARCHAR , `to` VARCHAR , `from` VARCHAR , `from_full` VARCHAR , `subject_re` VARCHAR , `subject_fwd` VARCHAR , `subject` VARCHAR , `let_body_html` VARCHAR , `let_body_plain` VARCHAR , `_id` VARCHAR , `reply_to` VARCHAR , `next_id` VARCHAR , `prev_id` VARCHAR , `quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , `resent_from` VARCHAR , `resent_to` VARCHAR , `reply_all_cc` VARCHAR , `reply_all_to` VARCHAR , `date_full` BIGINT , `is_replied` SMALLINT , `is_forwarded` SMALLINT , `is_flagged` SMALLINT , `is_unreaded` SMALLINT , `id` INTEGER , `hasHtml` INTEGER , PRIMARY KEY (`id`) );");

        db.execSQL("INSERT INTO mail_message_content_new " +
                "(to_list, copy, `to`, `from`, from_full, subject_re, " +
                "subject_fwd, subject, let_body_html, let_body_plain, _id, " +
                "reply_to, next_id, prev_id, quote_string, resent_comment, " +
                "resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, " +
                "date_full, is_replied, is_forwarded, is_flagged, is_unreaded, id, hasHtml) " +
                "SELECT to_list, copy, `to`, `from`, from_full, subject_re, " +
                "subject_fwd, subject, let_body_html, let_body_plain, _id, " +
                "reply_to, next_id, prev_id, quote_string, resent_comment, " +
                "resent_date, resent_from, resent_to, reply_all_cc, reply_all_to, " +
                "date_full, is_replied, is_forwarded, is_flagged, is_unreaded, id, hasHtml FROM " +
                "mail_message_content;");


        db.execSQL("DROP TABLE mail_message_content;");
        db.execSQL("ALTER TABLE mail_message_content_new RENAME TO mail_message_content;");
    }

    /**
     * Joins the surviving mail_message ids into a comma list, so ids 4, 7 and 9 give "4,7,9". It
     * then deletes content rows and attachments whose id is not in that list. When mail_message is
     * empty, the size check skips both deletes and nothing is removed.
     */
    private void deleteOrphanMessages(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        List<String> messageIds = getMessageIds(db);
        if(messageIds.size() >0 ){
            sb.append(messageIds.get(0));
            for(int i = 1; i<messageIds.size(); i++){
                sb.append(",");
                sb.append(messageIds.get(i));
            }
            db.execSQL("DELETE FROM mail_message_content WHERE id NOT IN ( " + sb.toString() + ");");
            db.execSQL("DELETE FROM mais_attachments WHERE mMessageContent_id NOT IN ( " + sb.toString() + ");");
        }
    }

    /**
     * Returns every mail_message id as a string, ordered by id; an empty table gives an empty
     * list.
     */
    private List<String> getMessageIds(SQLiteDatabase db) {
        List<String> ids = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("mail_message", null, null, null, null, null, "id");
            if (c.moveToFirst()) {
                do {
                    String messageId = c.getString(c.getColumnIndex("id"));
                    ids.add(messageId);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ids;
    }

    /**
     * Runs one trim per folder of each account, so the number of DELETE statements equals the
     * total folder count across accounts.
     */
    private void trimMessagesPerFolder(List<String> accs, SQLiteDatabase db) {
        for(String acc: accs){
            List<Long> folders = getFolderIds(acc, db);
            for(long folderId: folders) {
                trimFolder(acc, folderId, db);

            }
        }
    }

    /**
     * Keeps the 60 rows with the highest _id, in SQLite's ordering of that column, for the given
     * account and folder, and deletes the rest. A folder with 75 messages loses the 15 with the
     * lowest _id, while one with 60 or fewer loses nothing. The account and folder values are
     * bound twice, for the outer filter and for the subquery.
     */
    private void trimFolder(String acc, long folderId, SQLiteDatabase db) {
        db.execSQL("DELETE FROM mail_message WHERE account = ? AND mFolder = ?"
         +" AND _id NOT IN ( SELECT _id FROM mail_message WHERE account = ? AND mFolder = ? ORDER BY _id DESC LIMIT 60 );",
                new Object[]{acc, folderId, acc, folderId});
    }

    /**
     * Reads the folder _id values of one account in ascending order; an account with no folders
     * yields an empty list and so is not trimmed.
     */
    private List<Long> getFolderIds(String accountName, SQLiteDatabase db) {
        List<Long> ids = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("folder", new String[]{"_id"}, "account = ?", new String[]{accountName}, null, null, "_id");
            if (c.moveToFirst()) {
                do {
                    long folderId = c.getLong(c.getColumnIndex("_id"));
                    ids.add(folderId);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ids;
    }

    private List<String> getAccountIds(SQLiteDatabase db) {
        List<String> ids = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("accounts", null, null, null, null, null, "_id");
            if (c.moveToFirst()) {
                do {
                    String accountId = c.getString(c.getColumnIndex("_id"));
                    ids.add(accountId);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ids;
    }


    /**
     * Writes the same subscript under each mailbox login's key from
     * SubscriptSettings.getPreferenceKey. Each edit is committed with apply, which writes to disk
     * asynchronously.
     */
    private void applySubscript(String scriptName, Context ctx){
        List<MailboxProfile> mailboxProfile = ((MailApplication) ctx.getApplicationContext()).getDataManager().getMailboxProfiles();
        for(MailboxProfile mb: mailboxProfile){
            PreferenceManager.getDefaultSharedPreferences(
                    ctx.getApplicationContext()).edit().putString(SubscriptSettings.getPreferenceKey(mb.getLogin()), scriptName).apply();
        }
    }
}
