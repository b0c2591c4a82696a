package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.widget.CompoundButton;
import android.widget.Switch;

import park.exchange.client.app.R;

/**
 * A settings screen under a switch. The switch shows and sets the screen's first preference, a
 * two-state "shadow" preference that keeps the value and tells its change listener first.
 */
public abstract class SwitchActivity extends BaseSettingsActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_activity);
    }

    /**
     * Binds the switch to the shadow preference; call after the preferences are added.
     */
    protected void setupSwitch() {
        Switch view = (Switch) findViewById(R.id.settings_switch);
        view.setText(getShadowPreference().getTitle());
        view.setChecked(isSwitchChecked());
        view.setOnCheckedChangeListener(this);
    }

    protected boolean isSwitchChecked() {
        return getShadowPreference().isChecked();
    }

    /**
     * The shadow preference saves the new state when its listener accepts it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TwoStatePreference shadow = getShadowPreference();
        Preference.OnPreferenceChangeListener listener = shadow.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(shadow, isChecked)) {
            shadow.setChecked(isChecked);
        }
    }

    private TwoStatePreference getShadowPreference() {
        return (TwoStatePreference) getPreferenceScreen().getPreference(0);
    }
}
