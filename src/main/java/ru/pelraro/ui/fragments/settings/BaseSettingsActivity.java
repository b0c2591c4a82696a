package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;

import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;

/**
 * Base of the settings screens, lists of preferences; its statics read the settings the other
 * screens follow.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity {

    /**
     * Whether the user allows advertising: the "advertising_allowed" setting, on by default.
     */
    public static boolean isAdvertisingAllowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("advertising_allowed", true);
    }

    /**
     * Shows the message at the bottom of the screen, with its action when it has one.
     */
    public boolean showSnackbar(CloudMessageBuilder builder) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), builder.getMessage(),
                builder.getDuration());
        if (builder.getActionText() != null) {
            snackbar.setAction(builder.getActionText(), builder.getActionListener());
        }
        snackbar.show();
        return true;
    }
}
