/*
 * Moves a customized subscript into per-mailbox settings, adds a snippet column to mail_message,
 * and then empties mail_message. The stored global subscript is compared with the default built
 * from two string resources, and only a differing value is copied under each mailbox login's key.
 * Because every message is deleted after the column is added, no old row remains with a NULL
 * snippet.
 */
package ru.pelraro.data.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.ui.fragments.settings.SubscriptSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From41To42", logLevel = Level.V)
public class SubscriptMigration41To42 extends BaseMigration implements Migration {
    private static final Log log = Log.getLog(SubscriptMigration41To42.class);

    public SubscriptMigration41To42(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        log.v("start");

        String defaultSubScript = getContext().getString(R.string.default_subscript, getContext().getString(R.string.default_subscript_app_name));
        String subscript = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("subscript", defaultSubScript);
        // A missing preference falls back to the default and so is not copied.
        if(!subscript.equals(defaultSubScript)){
            applySubscript(subscript, getContext());
        }

        db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN snippet VARCHAR;");

        // Removes every row of mail_message, leaving related tables untouched.
        db.execSQL("DELETE FROM 'mail_message';");
        log.v("end");
    }

    /**
     * Every mailbox gets the same subscript, each under its own login-derived key and each
     * committed asynchronously by apply.
     */
    private void applySubscript(String scriptName, Context ctx){
        List<MailboxProfile> mailboxProfile = ((MailApplication) ctx.getApplicationContext()).getDataManager().getMailboxProfiles();
        for(MailboxProfile mb: mailboxProfile){
            PreferenceManager.getDefaultSharedPreferences(
                    ctx.getApplicationContext()).edit().putString(SubscriptSettings.getPreferenceKey(mb.getLogin()), scriptName).apply();
        }

    }
}
