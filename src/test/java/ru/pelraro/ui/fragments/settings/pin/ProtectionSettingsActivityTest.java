package ru.pelraro.ui.fragments.settings.pin;

import android.accounts.Account;
import android.content.Context;
import android.preference.CheckBoxPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.ServerRule;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.logic.content.impl.CommonDataManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtectionSettingsActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    private static ProtectionSettingsActivity start() {
        return Robolectric.setupActivity(ProtectionSettingsActivity.class);
    }

    private static boolean pinChecked(ProtectionSettingsActivity screen) {
        return ((CheckBoxPreference) screen.findPreference("app_protection_pin_enable")).isChecked();
    }

    @Test
    public void aPinIsEnabledOnceTheStorageHoldsItEncryptedAndTurningItOffClearsIt() {
        Account account = rule.signedIn("a@b.ru");
        assertFalse(ProtectionSettingsActivity.isPinEnabled(context));
        assertFalse(pinChecked(start()));

        CommonDataManager.from(context).getPinStorage().savePin(new PinCode("1234"));
        assertTrue(ProtectionSettingsActivity.isPinEnabled(context));
        assertNotEquals("1234", Authenticator.getAccountManagerWrapper(context).getUserData(account, "mail_pin_code"));

        ProtectionSettingsActivity screen = start();
        assertTrue(pinChecked(screen));
        screen.getPreferenceScreen().onItemClick(null, null, 0, 0);
        assertFalse(pinChecked(screen));
        assertFalse(ProtectionSettingsActivity.isPinEnabled(context));
    }
}
