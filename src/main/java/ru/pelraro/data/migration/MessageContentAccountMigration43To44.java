/*
 * Adds an account column to mail_message_content and fills it from mail_message.
 */
package ru.pelraro.data.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class MessageContentAccountMigration43To44 extends BaseMigration implements Migration {
    protected MessageContentAccountMigration43To44(Context context) {
        super(context);
    }

    /**
     * Gives each message body the account of its message, which shares its id.
     */
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // The column has to exist before the UPDATE below; a content row with no mail_message of
        // the same id gets NULL from the subquery.
        db.execSQL("ALTER TABLE mail_message_content ADD COLUMN account VARCHAR;");
        db.execSQL("UPDATE mail_message_content SET account ="
                + " (SELECT account FROM mail_message WHERE mail_message.id = mail_message_content.id);");
    }
}
