/*
 * Hosts SettingsFragment, the preference screen from R.xml.settings. Some rows carry a fixed
 * intent, and others start a screen using the login that is active at the time of the click. One
 * signature row is built for each mailbox profile and stored under its SubscriptSettings key. Once
 * the list exists, its adapter is wrapped to star the promoted row that the configuration names.
 * Ending other sessions goes through the headless SessionsFragment: the confirm dialog targets it,
 * and on OK it runs TerminateSessionsEvent, whose callback shows a toast with the outcome. As a
 * LogoutListener, the activity restarts at the splash screen for the profile's login.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.Toast;

import park.exchange.client.app.R;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.ExitDialog;
import ru.pelraro.ui.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.ui.settings.AccountAvatarAndNameActivity;
import ru.pelraro.ui.settings.AccountPhoneSettingsActivity;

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
        // Reads the default shared preferences, with false when the key was never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("save_to_smartlock_after_login", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // SettingsFragment is a platform PreferenceFragment, so it needs the platform
            // getFragmentManager and not the support one. It is added only on first creation
            // because the manager restores it after recreation.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * The protection entry validated the PIN: its settings open.
     */
    @Override
    protected void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // Any other request, or a cancelled PIN check, is ignored.
        if (requestCode == RequestCode.VALIDATE_PIN_BEFORE_ENTER_SETTINGS && resultCode == RESULT_OK) {
            startActivity(new Intent(this, ProtectionSettingsActivity.class));
        }
    }

    @Override
    public void onLogout(MailboxProfile profile) {
        // finish closes settings, so Back doesn't return to the settings of the account that just
        // signed out.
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
            // The rows must be loaded before the findPreference calls below, which look them up by
            // key.
            addPreferencesFromResource(R.xml.settings);
            // With an intent set, a click opens the folder list without a listener.
            findPreference("folders").setIntent(new Intent(getActivity(), FoldersSettingsActivity.class));
            PreferenceGroup signatures = (PreferenceGroup) findPreference("signatures");
            // One row per profile. The key is "subscript_" plus the login, so login "user" is
            // stored under "subscript_user". An EditTextPreference saves its text to the default
            // shared preferences under that key.
            for (MailboxProfile profile : CommonDataManager.from(getActivity()).getMailboxProfiles()) {
                EditTextPreference signature = new EditTextPreference(getActivity());
                signature.setKey(SubscriptSettings.getPreferenceKey(profile.getLogin()));
                signature.setTitle(profile.getLogin());
                signatures.addPreference(signature);
            }
            findPreference("filters").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The login is read at click time, so the filters open for whichever account
                    // is active then.
                    String account = CommonDataManager.from(getActivity()).getActiveLogin();
                    startActivity(FiltersSettingsActivity.createIntent(getActivity(), account));
                    return true;
                }
            });
            findPreference("terminate_sessions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String account = CommonDataManager.from(getActivity()).getActiveLogin();
                    // This cast, like the one for sign-out, relies on the host being a
                    // BaseMailActivity, which SettingsActivity is.
                    SessionsFragment.confirm((BaseMailActivity) getActivity(), account);
                    return true;
                }
            });
            findPreference("name_and_avatar").setIntent(new Intent(getActivity(), AccountAvatarAndNameActivity.class));
            findPreference("phone").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String account = CommonDataManager.from(getActivity()).getActiveLogin();
                    startActivity(AccountPhoneSettingsActivity.createIntent(getActivity(), account));
                    return true;
                }
            });
            findPreference("delete_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String account = CommonDataManager.from(getActivity()).getActiveLogin();
                    startActivity(DeleteAccountActivity.createIntent(getActivity(), account));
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

        /**
         * Stars the row the configuration promotes, when it names one of the hub's rows.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // android.R.id.list is the PreferenceFragment's own list. Its view exists by
            // onActivityCreated, since onCreateView has already run.
            ListView list = (ListView) getView().findViewById(android.R.id.list);
            // The wrapper takes over the list's adapter and gives the same Preference items, so
            // the casts below hold.
            PromoHighlightAdapter adapter = new PromoHighlightAdapter(getActivity(), list.getAdapter());
            String promoted = ConfigProvider.from(getActivity()).getConfiguration().getPromotedSetting();
            // Every row is checked. If several rows share the promoted key the last one is
            // starred, and if none match nothing is starred.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (promoted.equals(((Preference) adapter.getItem(i)).getKey())) {
                    adapter.setHighlightedPosition(i);
                }
            }
            list.setAdapter(adapter);
        }

        /**
         * The phone entry shows the active account's phone.
         */
        @Override
        public void onResume() {
            super.onResume();
            String account = CommonDataManager.from(getActivity()).getActiveLogin();
            // Done in onResume so the summary refreshes on coming back from the phone screen. With
            // no active account the summary is cleared.
            findPreference("phone").setSummary(account == null ? null : AccountPhoneSettingsActivity.getAccountPhone(getActivity(), account));
        }
    }

    /**
     * Headless target of TerminateSessionsDialog: on confirm it ends the account's other sessions
     * and says how that went.
     */
    public static class SessionsFragment extends Fragment {
        /**
         * The fixed tag lets a second confirm reuse the host that is already there instead of
         * adding another one.
         */
        private static final String TAG = "sessions";

        static void confirm(BaseMailActivity activity, String account) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment host = fragmentManager.findFragmentByTag(TAG);
            if (host == null) {
                host = new SessionsFragment();
                // commitNow attaches the host before the dialog is aimed at it.
                fragmentManager.beginTransaction().add(host, TAG).commitNow();
            }
            TerminateSessionsDialog dialog = TerminateSessionsDialog.newInstance(account);
            // Only one kind of result comes to this host, so no particular request code is needed.
            dialog.setTarget(host, RequestCode.UNKNOWN);
            dialog.show(fragmentManager, "terminate_sessions");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancel or any other result does nothing. The account is read from the result's
            // "EXTRA_PROFILE".
            if (resultCode == RESULT_OK) {
                ((BaseMailActivity) getActivity()).performAccessEvent(
                        new TerminateSessionsEvent(this, data.getStringExtra("EXTRA_PROFILE")));
            }
        }
    }

    /**
     * Ends the account's other sessions on the server.
     */
    static class TerminateSessionsEvent extends FragmentAccessEvent<SessionsFragment, DataManager.TerminateSessionsCallback> {
        private static final long serialVersionUID = 6164935213843279810L;

        private final String account;

        TerminateSessionsEvent(SessionsFragment owner, String account) {
            super(owner);
            this.account = account;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // Passes the handler, the account and this event to the data manager.
            // getDataManagerOrThrow can end access with AccessibilityException, as its signature
            // allows.
            getDataManagerOrThrow().terminateOtherSessions(handler, account, this);
        }

        @NonNull
        @Override
        protected DataManager.TerminateSessionsCallback getCallHandler(@NonNull final SessionsFragment owner) {
            // Each outcome shows a short toast on the owner's context, one for success and one for
            // failure.
            return new DataManager.TerminateSessionsCallback() {
                @Override
                public void onTerminated() {
                    Toast.makeText(owner.getContext(), R.string.terminate_sessions_done, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError() {
                    Toast.makeText(owner.getContext(), R.string.terminate_sessions_error, Toast.LENGTH_SHORT).show();
                }
            };
        }
    }
}
