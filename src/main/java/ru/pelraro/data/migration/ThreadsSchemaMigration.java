/*
 * Adds conversation-thread storage to the mail schema. It creates a mail_thread_id column on
 * messages, the mail_thread and mail_thread_representation tables, and a one-column configuration
 * table, and it adds thread counters, last-modified markers, notification fields and advertising
 * columns to existing tables. The statements run in sequence, so one that throws stops all that
 * follow it. The method ends with the same push_sound upper-casing that PushSoundMigration
 * performs.
 */
package ru.pelraro.data.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.PlacementProvider;

public class ThreadsSchemaMigration extends BaseMigration implements Migration {
    protected ThreadsSchemaMigration(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        String alterMailMessageSQL = "ALTER TABLE mail_message ADD COLUMN mail_thread_id VARCHAR;";

        db.execSQL(alterMailMessageSQL);

        // Each thread is unique per (account, _id), and id is a local autoincrement key.
        String createThreadTableSQL = "CREATE TABLE `mail_thread` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , "
                + "`account` VARCHAR , `"
                + "_id` VARCHAR , `"
                + "mail_thread_last_modified` BIGINT , `"
                + "length` INTEGER , `"
                + "priority` VARCHAR , UNIQUE (`account`,`_id`) )";

        db.execSQL(createThreadTableSQL);

        // UNIQUE (folder_id, mail_thread) allows at most one representation row per thread in each
        // folder.
        String createThreadRepresentationSQL = "CREATE TABLE `mail_thread_representation` (`"
                + "_id` INTEGER PRIMARY KEY AUTOINCREMENT , `"
                + "blind_copy` VARCHAR , `"
                + "copy` VARCHAR , `"
                + "date` VARCHAR , `"
                + "length_flagged` INTEGER , `"
                + "folder_id` BIGINT , `"
                + "from` VARCHAR , `"
                + "has_attach` SMALLINT , `"
                + "is_forward` SMALLINT , `"
                + "is_reply` SMALLINT , `"
                + "last` VARCHAR , `"
                + "changes` INTEGER , `"
                + "changes_payload` BLOB , `"
                + "mail_thread` INTEGER , `"
                + "messages_count` INTEGER , `"
                + "snippet` VARCHAR , `"
                + "subject` VARCHAR , `"
                + "to` VARCHAR , `"
                + "length_unread` INTEGER , UNIQUE (`"
                + "folder_id`,`"
                + "mail_thread`) )";

        db.execSQL(createThreadRepresentationSQL);

        String createConfigurationTableSQL = "create table configuration("
                + "start_show_threads_question_counter INTEGER" + ")";

        db.execSQL(createConfigurationTableSQL);

        db.execSQL("ALTER TABLE mais_attachments ADD COLUMN original_body_len BIGINT;");

        // Existing advertising content rows take 'THREADS_ADS' through the column default.
        db.execSQL("ALTER TABLE advertising_content add column content_type VARCHAR default 'THREADS_ADS' ;");

        // The placement id is read once, at migration time, and embedded as a string literal in
        // the DDL, so every existing banner row gets that value as its default.
        db.execSQL("ALTER TABLE advertising_banners add column placement_id VARCHAR default '"
                + PlacementProvider.from(getContext()).getPlacementId(getContext()) + "';");

        db.execSQL("ALTER TABLE 'folder' ADD COLUMN threads_count INTEGER");
        db.execSQL("ALTER TABLE 'folder' ADD COLUMN unread_threads_count INTEGER");

        db.execSQL("ALTER TABLE notification ADD COLUMN thread_id VARCHAR;");

        db.execSQL("ALTER TABLE folder ADD COLUMN messages_last_modified INTEGER;");
        // Existing folders get 1 for each last-modified marker, while folders inserted later get
        // NULL unless a value is written.
        db.execSQL("UPDATE folder SET messages_last_modified = 1;");

        db.execSQL("ALTER TABLE folder ADD COLUMN threads_last_modified INTEGER;");
        db.execSQL("UPDATE folder SET threads_last_modified = 1;");

        // Both color columns default to '0' for existing banner rows.
        db.execSQL("ALTER TABLE 'advertising_banners' ADD COLUMN google_content_bg_color  BIGINT default '0' ;");
        db.execSQL("ALTER TABLE 'advertising_banners' ADD COLUMN google_stroke_color  BIGINT default '0' ;");


        db.execSQL("ALTER TABLE notification ADD COLUMN thread_has_multiple_messages INTEGER;");

        // The stored value is replaced even if it is already upper case; with no stored value, the
        // resource default is upper-cased and saved.
        String currentSound = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("push_sound", getContext().getString(R.string.prefs_push_sound_default));
        String newValue = null == currentSound ? null : currentSound.toUpperCase();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("push_sound", newValue).apply();
    }
}
