/*
 * Robolectric test of the protection settings screen, opened for a signed-in user who has a saved
 * PIN and fingerprint unlock turned on. The allow_screenshots box sets FLAG_SECURE on this window
 * and on a SettingsActivity opened afterwards. Unchecking the PIN box then clears the stored PIN
 * and the fingerprint setting, lifts the secure flag and shows a snackbar.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.ServerRule;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.fragments.settings.SettingsActivity;
import ru.pelraro.util.pin.PinValidationService;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProtectionSettingsActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Tests the FLAG_SECURE bit of the window's layout flags; a non-zero result means the window
     * refuses screenshots.
     */
    private static boolean secure(Activity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private static CheckBoxPreference box(ProtectionSettingsActivity screen, String key) {
        return (CheckBoxPreference) screen.findPreference(key);
    }

    @Test
    public void screenshotsFollowTheirBoxAndTurningProtectionOffClearsThePinTheFingerprintAndTheSecureFlag() throws Exception {
        rule.signedIn("a@b.ru");
        CommonDataManager.from(context).getPinStorage().savePin(new PinCode("1234"));
        CommonDataManager.from(context).getPinStorage().setFingerprintEnabled(true);
        // Resets the PIN validation timer on the located service before the screen opens.
        Locator.from(context).locate(PinValidationService.class).resetTimer();
        ProtectionSettingsActivity screen = PinProtectionPreferenceTest.openFromHub();
        assertTrue(box(screen, "app_protection_pin_enable").isChecked());
        assertFalse(secure(screen));

        box(screen, "allow_screenshots").performClick(screen.getPreferenceScreen());
        assertTrue(secure(screen));
        // A freshly set-up SettingsActivity gets the flag too, so the setting is not held only by
        // this screen's window.
        assertTrue(secure(Robolectric.setupActivity(SettingsActivity.class)));

        box(screen, "app_protection_pin_enable").performClick(screen.getPreferenceScreen());
        // Runs the work the click posted to the main looper, so the state changes and the snackbar
        // exist before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box(screen, "app_protection_pin_enable").isChecked());
        assertFalse(ProtectionSettingsActivity.isPinEnabled(context));
        assertFalse(ProtectionSettingsActivity.isFingerprintEnabled(context));
        // With protection off, the screenshots box reads checked and the window loses FLAG_SECURE.
        assertTrue(box(screen, "allow_screenshots").isChecked());
        assertFalse(secure(screen));
        assertEquals("Notifications show the sender and subject again", ((TextView) screen.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }
}
