/*
 * Rewrites the push_sound preference in upper case, so a stored "chime" becomes "CHIME". When no
 * value is stored, the string-resource default is upper-cased and saved instead. The database
 * argument is not used.
 */
package ru.pelraro.data.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import park.exchange.client.app.R;

public class PushSoundMigration extends BaseMigration implements Migration {
    protected PushSoundMigration(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        String currentSound = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("push_sound", getContext().getString(R.string.prefs_push_sound_default));
        String newValue = null == currentSound ? null : currentSound.toUpperCase();
        // The value is written back even when it was already upper case; apply commits it
        // asynchronously.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("push_sound", newValue).apply();
    }
}
