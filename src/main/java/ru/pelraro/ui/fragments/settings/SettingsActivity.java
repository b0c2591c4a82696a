package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.pelraro.ui.BaseMailActivity;

/**
 * The app's settings screen.
 */
public class SettingsActivity extends BaseMailActivity {

    /**
     * Whether a password the user signed in with goes to Smart Lock; off until the user turns it
     * on.
     */
    public static boolean shouldSaveToSmartlockAfterLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("save_to_smartlock_after_login", false);
    }
}
