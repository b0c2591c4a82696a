package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.dialogs.ExitDialog;

/**
 * The app's settings hub, a preference screen that the drawer opens. Signing out here returns to
 * the splash screen.
 */
public class SettingsActivity extends BaseMailActivity implements DataManager.LogoutListener {

    /**
     * Whether a password the user signed in with goes to Smart Lock; off until the user turns it
     * on.
     */
    public static boolean shouldSaveToSmartlockAfterLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("save_to_smartlock_after_login", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public void onLogout(MailboxProfile profile) {
        SplashScreenActivity.start(this, profile.getLogin());
        finish();
    }

    /**
     * The hub's entries.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            findPreference("folders").setIntent(new Intent(getActivity(), FoldersSettingsActivity.class));
            findPreference("filters").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String account = CommonDataManager.from(getActivity()).getActiveLogin();
                    startActivity(FiltersSettingsActivity.createIntent(getActivity(), account));
                    return true;
                }
            });
            findPreference("sign_out").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ExitDialog.newInstance().show(((BaseMailActivity) getActivity()).getSupportFragmentManager(), "exit");
                    return true;
                }
            });
        }
    }
}
