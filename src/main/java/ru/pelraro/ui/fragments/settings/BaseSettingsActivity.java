package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.pelraro.ui.BaseMailActivity;

/**
 * Base of the settings screens; its statics read the settings the other screens follow.
 */
public abstract class BaseSettingsActivity extends BaseMailActivity {

    /**
     * Whether the user allows advertising: the "advertising_allowed" setting, on by default.
     */
    public static boolean isAdvertisingAllowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("advertising_allowed", true);
    }

    /**
     * Whether the screens animate their changes: the "animation_enabled" setting, on by default.
     */
    public static boolean isAnimationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("animation_enabled", true);
    }
}
