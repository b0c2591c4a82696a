/*
 * Do-not-disturb push settings screen. The switch inherited from SwitchActivity shows or hides the
 * preference list, and both the switch and the disturb-mode preference send
 * "Notifications_DoNotDisturb_Action" with their new state. A view event is tracked once in
 * onCreate.
 */
package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.CompoundButton;

import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.DetachedAnalyticsContext;

public class PushDontDisturbSettingsActivity extends SwitchActivity {

    @Override
    @Analytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_dont_disturb_preference);
        setTitle(R.string.mapp_set_notif_dont_disturb);
        setupSwitch();
        // Runs after setupSwitch so that the initial list visibility follows the stored switch
        // state.
        setListVisible(isSwitchChecked());
        final Preference shadowPreference = findPreference("prefs_key_push_disturb_mode");
        // Returning true lets the preference keep newValue. "State" holds String.valueOf of that
        // value.
        shadowPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Analytics
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {

                final Map<String, String> p = new LinkedHashMap<>();
                p.put("State", String.valueOf(newValue));
                if (!((Object) PushDontDisturbSettingsActivity.this instanceof DetachedAnalyticsContext)) {
                    AnalyticsTracker
                            .from(PushDontDisturbSettingsActivity.this)
                            .trackEvent("Notifications_DoNotDisturb_Action", p);
                }
                return true;
            }
        });
        //noinspection ConstantConditions
        final LinkedHashMap<String, String> p = new LinkedHashMap<>();
        if (!((Object) this instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(this).trackEvent("Notifications_DoNotDisturb_View", p);
        }
    }

    @Override
    @Analytics
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // super runs first so the base switch handling happens before the visibility change and
        // tracking. "State" is "true" or "false".
        super.onCheckedChanged(buttonView, isChecked);
        setListVisible(isChecked);
        final Map<String, String> p = new LinkedHashMap<>();
        p.put("State", String.valueOf(isChecked));
        if (!((Object) this instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(this).trackEvent("Notifications_DoNotDisturb_Action", p);
        }
    }

    /**
     * INVISIBLE hides the list but keeps its space in the layout, unlike GONE.
     */
    private void setListVisible(boolean isChecked) {
        if (isChecked) {
            getListView().setVisibility(View.VISIBLE);
        } else {
            getListView().setVisibility(View.INVISIBLE);
        }
    }
}
