package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

/**
 * One switch for a push setting: the intent names its preference key, title and default value.
 */
public class PushSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("extra_title");
        setTitle(title);
        SwitchPreference setting = new SwitchPreference(this);
        setting.setKey(getIntent().getStringExtra("extra_key"));
        setting.setTitle(title);
        setting.setDefaultValue(getIntent().getBooleanExtra("extra_default_value", false));
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.addPreference(setting);
        setPreferenceScreen(screen);
    }
}
