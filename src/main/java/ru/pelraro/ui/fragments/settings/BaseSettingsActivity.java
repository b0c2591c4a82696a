package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;

import park.exchange.client.app.R;
import ru.pelraro.logic.pushfilters.PushFilterGroup;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;
import ru.pelraro.ui.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.utils.SecureWindowHelper;

/**
 * Base of the settings screens, lists of preferences; its statics read the settings the other
 * screens follow.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecureWindowHelper.setSecure(this, !ProtectionSettingsActivity.isScreenshotsAllowed(this));
    }

    /**
     * Whether the user allows advertising: the "advertising_allowed" setting, on by default.
     */
    public static boolean isAdvertisingAllowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("advertising_allowed", true);
    }

    /**
     * The summary that tells a push filter group's state.
     */
    public static String getStateSummary(PushFilterGroup.State state, Context context) {
        switch (state) {
            case ON:
                return context.getString(R.string.push_filter_state_on);
            case PARTIAL:
                return context.getString(R.string.push_filter_state_partial);
            default:
                return context.getString(R.string.push_filter_state_off);
        }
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

    /**
     * Whether the screens animate their changes: the "animation_enabled" setting, on by default.
     */
    public static boolean isAnimationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("animation_enabled", true);
    }
}
