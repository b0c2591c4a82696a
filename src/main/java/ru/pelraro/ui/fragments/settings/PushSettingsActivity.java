package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;
import android.preference.SwitchPreference;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * The notifications screen: on top a switch for a push setting (the intent names its preference
 * key, title and default value), then the entries of the push settings screens.
 */
public class PushSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("extra_title");
        setTitle(title);
        addPreferencesFromResource(R.xml.push_preference);
        SwitchPreference setting = new SwitchPreference(this);
        setting.setKey(getIntent().getStringExtra("extra_key"));
        setting.setTitle(title);
        setting.setDefaultValue(getIntent().getBooleanExtra("extra_default_value", false));
        setting.setOrder(-1);
        getPreferenceScreen().addPreference(setting);
        findPreference("push_filters").getIntent().putExtra("filters", CommonDataManager.from(this).getPushFilters());
    }
}
