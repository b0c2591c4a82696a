/*
 * Preference screen for app protection: PIN on/off, PIN change, lock timeout, fingerprint unlock
 * and screenshot permission. Values live in the AccountManagerPinStorage obtained from
 * CommonDataManager, and the static helpers read that storage for other screens. Turning the PIN
 * on does not tick the checkbox itself. Instead it opens PinChangeActivity, and the box is ticked
 * only when SET_PIN returns OK, after which the timer is reset and a privacy snackbar shown.
 * Turning the PIN off clears it right away, unticks fingerprint and allows screenshots again. The
 * fingerprint entry is removed when the permission is refused or the hardware is unavailable.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.fragments.settings.ListPreference;
import ru.pelraro.ui.fragments.settings.PushSettingsActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.pin.PinValidationService;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.SecureWindowHelper;

@LogConfig(logLevel = Level.D, logTag = "ProtectionSettingsActivity")
public class ProtectionSettingsActivity extends BaseSettingsActivity {

    private static final Log log = Log.getLog(ProtectionSettingsActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.protection_preference);
        setTitle(PinProtectionPreference.getTitleRes(this));
        refreshLockTimeout();
        setupPreferenceListeners();

        // The checkbox is set from storage, so it matches whether a PIN actually exists.
        setPinEnabledChecked(isPinEnabled(this));

        // There are three cases. If the permission is held, the entry shows its stored value.
        // Below Android M there is no runtime request, so a missing permission removes the entry.
        // On M and later a request is made, and onRequestPermissionsResult decides.
        if (Permission.USE_FINGERPRINT.isGranted(this)) {
            updateFingerprintPreference(true);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            updateFingerprintPreference(false);
        } else {
            Permission.USE_FINGERPRINT.request(this, RequestCode.GET_FINGERPRINT_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RequestCode.GET_FINGERPRINT_PERMISSION.id()) {
            // an interrupted request delivers empty results
            updateFingerprintPreference(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void updateFingerprintPreference(boolean isGranted) {
        CheckBoxPreference fingerprintPreference =
                (CheckBoxPreference) findPreference("app_protection_fingerprint_enable");
        // Either condition removes the entry from the screen; afterwards findPreference returns
        // null for it, which disablePin checks.
        if (!isGranted || !FingerprintHelper.isAvailable(this)) {
            getPreferenceScreen().removePreference(fingerprintPreference);
        } else {
            fingerprintPreference.setChecked(isFingerprintEnabled(getApplicationContext()));
        }
    }

    private AccountManagerPinStorage getPinStorage() {
        return CommonDataManager.from(this).getPinStorage();
    }

    private void setupPreferenceListeners() {
        CheckBoxPreference allowScreenshotsPreference =
                (CheckBoxPreference) findPreference("allow_screenshots");
        allowScreenshotsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Allowing screenshots means a non-secure window, hence the inverted value.
                SecureWindowHelper.setSecure(ProtectionSettingsActivity.this, !(Boolean) newValue);
                return true;
            }
        });

        final Preference pinEnablePreference = findPreference("app_protection_pin_enable");
        pinEnablePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false keeps the box unticked until SET_PIN succeeds in
                // onActivityResult. Returning true in the off case lets the unticked state
                // persist.
                if ((Boolean) newValue) {
                    openSetPinScreen();
                    return false;
                } else {
                    disablePin();
                    // With no PIN, screenshots are allowed again and the secure flag is dropped on
                    // this window at once.
                    allowScreenshotsPreference.setChecked(true);
                    SecureWindowHelper.setSecure(ProtectionSettingsActivity.this, false);
                    return true;
                }
            }
        });

        Preference changePinPreference = findPreference("app_protection_pin_change");
        changePinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                openChangePinScreen();
                return true;
            }
        });

        Preference pinLockTimeoutPreference = findPreference("app_protection_pin_lock_timeout");
        pinLockTimeoutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is a PinExpiredTimeout constant name, since getLockTimeSummary parses
                // it with valueOf. It is saved, shown as the summary, and the expiry timer is
                // restarted under the new timeout.
                String lockTimeout = (String) newValue;
                savePinLockTimeout(lockTimeout);
                preference.setSummary(getLockTimeSummary(lockTimeout));
                resetPinExpiry();
                return true;
            }
        });

        CheckBoxPreference fingerprintEnablePreference =
                (CheckBoxPreference) findPreference("app_protection_fingerprint_enable");
        fingerprintEnablePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Written straight to pin storage, which is also what isFingerprintEnabled reads.
                getPinStorage().setFingerprintEnabled((Boolean) newValue);
                return true;
            }
        });
    }

    private void openSetPinScreen() {
        Intent intent = new Intent(this, PinChangeActivity.class);
        intent.setAction("action_set_pin");
        intent.putExtra("pin_change_extra_key_title", R.string.set_pin);
        // The result comes back in onActivityResult under SET_PIN.
        startActivityForResult(intent, RequestCode.SET_PIN.id());
    }

    private void disablePin() {
        // Storage is cleared first, then the UI that depends on it is reset: fingerprint is
        // unticked if the entry still exists, the timeout is reread, and the public-notification
        // snackbar is shown.
        getPinStorage().clearPin();
        CheckBoxPreference fingerprint = (CheckBoxPreference) findPreference("app_protection_fingerprint_enable");
        if (fingerprint != null) {
            fingerprint.setChecked(false);
        }
        refreshLockTimeout();
        updatePrivacyNotification(true);
    }

    private void openChangePinScreen() {
        Intent intent = new Intent(this, PinChangeActivity.class);
        // Changing the PIN uses the same set-PIN action as first setup, but with a different title
        // and the CHANGE_PIN request code. onActivityResult acts only on SET_PIN, so a change
        // result goes to the parent handling.
        intent.setAction("action_set_pin");
        intent.putExtra("pin_change_extra_key_title", R.string.change_pin);
        startActivityForResult(intent, RequestCode.CHANGE_PIN.id());
    }

    public static boolean isPinEnabled(Context context) {
        Context applicationContext = context.getApplicationContext();
        log.d("isPinEnabled, application =" + applicationContext);
        // Static so other screens, such as PinProtectionPreference, can ask. The PIN counts as
        // enabled exactly when storage reports a stored PIN.
        AccountManagerPinStorage storage = CommonDataManager.from(applicationContext).getPinStorage();
        log.d("isPinEnabled, storage =" + storage);
        return storage.hasPin();
    }

    public static boolean isScreenshotsAllowed(Context context) {
        // Defaults to true when the preference was never written, so screenshots are allowed until
        // turned off.
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("allow_screenshots", true);
    }

    public static boolean isFingerprintEnabled(Context context) {
        Context applicationContext = context.getApplicationContext();
        return CommonDataManager.from(applicationContext).getPinStorage().isFingerprintEnabled();
    }

    private void refreshLockTimeout() {
        // The current timeout's enum name becomes the list value, and the summary is derived from
        // that value, so the two stay in step.
        PinValidationService.PinExpiredTimeout currentTimeout = PinValidationService.getPinExpiredTimeout(this);
        ListPreference lockTimeoutPreference = (ListPreference) findPreference("app_protection_pin_lock_timeout");
        lockTimeoutPreference.setValue(currentTimeout.name());
        lockTimeoutPreference.setSummary(getLockTimeSummary(lockTimeoutPreference.getValue()));
    }

    private String getLockTimeSummary(String value) {
        // valueOf throws IllegalArgumentException for a string that is not a constant name, so the
        // list's entry values must match PinExpiredTimeout names.
        return PinValidationService.PinExpiredTimeout.valueOf(value).getSummary(this);
    }

    private void resetPinExpiry() {
        Locator.from(this).locate(PinValidationService.class).resetTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful SET_PIN turns protection on in the UI: the box is ticked, the timer
        // reset and notifications switched to the secret variant.
        if (RequestCode.from(requestCode) == RequestCode.SET_PIN
                && resultCode == RESULT_OK) {
            setPinEnabledChecked(true);
            resetPinExpiry();
            updatePrivacyNotification(false);
        }
    }

    private void updatePrivacyNotification(boolean isPublic) {
        // The notification is refreshed before the snackbar, whose message names the new mode:
        // public after disabling, secret after setting a PIN.
        NotificationHandler.from(this).refreshNotification();
        int messageId = isPublic ? R.string.notification_privacy_set_to_public : R.string.notification_privacy_set_to_secret;
        showPrivacySnackbar(getString(messageId));
    }

    private void showPrivacySnackbar(String text) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snackbar action opens push settings, passing the push key, its title and the
                // default from R.bool.push_preference_default.
                Intent intent = new Intent(ProtectionSettingsActivity.this, PushSettingsActivity.class);
                intent.putExtra("extra_key", "push");
                intent.putExtra("extra_title", getString(R.string.mapp_set_notif));
                intent.putExtra("extra_default_value",
                        getResources().getBoolean(R.bool.push_preference_default));
                startActivity(intent);
            }
        };

        CloudMessageBuilder builder = new CloudMessageBuilder()
                .setMessage(text).setAction(getString(R.string.settings_label), clickListener)
                .setDuration(1500);

        showSnackbar(builder);
    }

    private void setPinEnabledChecked(boolean isChecked) {
        CheckBoxPreference pinEnablePreference = (CheckBoxPreference) findPreference("app_protection_pin_enable");
        pinEnablePreference.setChecked(isChecked);
    }

    private void savePinLockTimeout(String name) {
        // Stores the enum name chosen in the list, the same form refreshLockTimeout later reads
        // back through PinValidationService.
        getPinStorage().setTimeoutPin(name);
    }
}
