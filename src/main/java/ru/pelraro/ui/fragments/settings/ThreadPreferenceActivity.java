package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.ui.BaseMailActivity;

/**
 * The per-account setting of showing mail as threads; on until the user turns it off.
 */
public class ThreadPreferenceActivity extends BaseMailActivity {

    public static boolean getThreadPreference(Context context, MailboxProfile profile) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("threads_" + profile.getLogin(), true);
    }
}
