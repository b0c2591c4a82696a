package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * The setting that groups an account's mail into threads.
 */
public class ThreadPreferenceActivity extends BaseSettingsActivity {

    /**
     * The account's "threads_enabled_" setting, on by default.
     */
    public static boolean isThreadsEnabled(Context context, MailboxProfile profile) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("threads_enabled_" + profile.getLogin(), true);
    }
}
