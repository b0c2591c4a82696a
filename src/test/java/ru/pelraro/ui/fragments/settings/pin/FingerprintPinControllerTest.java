/*
 * Tests unlocking with a fingerprint through Robolectric's fingerprint shadow. The test grants the
 * permission, declares the feature, enrols one finger and saves PIN 1234, then turns fingerprint
 * on in the protection settings. comeBack stops every screen opened through start and opens the
 * lock screen the app then asks for; a successful scan finishes it with RESULT_OK, as the right
 * PIN does, and a lockout error hides the fingerprint button while PIN entry still works. Without
 * detected hardware the fingerprint row disappears and the protection title drops its fingerprint
 * part.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.fragments.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.await;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.enter;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.shown;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.wrongPin;

@RunWith(RobolectricTestRunner.class)
public class FingerprintPinControllerTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's FingerprintManager, through which scans are faked.
     */
    private final ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));

    /**
     * Controllers of the screens opened through start, kept so comeBack can stop all of them.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    /**
     * Builds and sets up the screen and records its controller so comeBack can stop it later.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        open.add(screen);
        return screen.get();
    }

    /**
     * The app's screens stop and it comes back (the lock timeout is "at once"): the lock screen
     * it opens.
     */
    private PinValidateActivity comeBack() {
        // Pausing and stopping each screen sends the app to the background; clearing the list
        // keeps a later comeBack from stopping them twice.
        for (ActivityController<?> screen : open) {
            screen.pause().stop();
        }
        open.clear();
        // The new settings screen asks for the lock screen with a result request, and the test
        // starts that screen from the recorded intent.
        SettingsActivity app = start(SettingsActivity.class, null);
        return start(PinValidateActivity.class, shadowOf(app).getNextStartedActivityForResult().intent);
    }

    /**
     * The fingerprint button inside whichever fragment the lock screen currently shows.
     */
    private static View button(PinValidateActivity screen) {
        return shown(screen).getView().findViewById(R.id.fingerprint_button);
    }

    @Test
    public void anEnabledFingerprintOpensTheAppLikeTheRightPinAndTooManyFailedScansHideItsButton() throws Exception {
        // Fingerprint needs the permission, the system feature and detected hardware with an
        // enrolled finger; the end of the test removes the hardware alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        rule.signedIn("a@b.ru");
        CommonDataManager.from(context).getPinStorage().savePin(new PinCode("1234"));
        // With a usable sensor, the protection row's title mentions fingerprint.
        assertEquals(R.string.pin_protection_and_finger, PinProtectionPreference.getTitleRes(context));

        ProtectionSettingsActivity settings = start(ProtectionSettingsActivity.class, null);
        // Clicking the checkbox row turns fingerprint on.
        settings.findPreference("app_protection_fingerprint_enable").performClick(settings.getPreferenceScreen());
        assertTrue(ProtectionSettingsActivity.isFingerprintEnabled(context));

        PinValidateActivity screen = comeBack();
        // The lock screen opens on SetPinFingerprintFragment with the button visible.
        assertTrue(shown(screen) instanceof SetPinFingerprintFragment);
        assertEquals(View.VISIBLE, button(screen).getVisibility());
        // A failed scan leaves the screen open; only the successful one finishes it.
        sensor.authenticationFails();
        assertFalse(screen.isFinishing());
        sensor.authenticationSucceeds();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // after a wrong PIN the finger still counts; the sensor's lockout hides the button, the PIN stays
        PinValidateActivity again = comeBack();
        wrongPin(again);
        // After a wrong PIN the screen shows ValidatePinFingerprintFragment, which still listens
        // for a finger.
        assertTrue(shown(again) instanceof ValidatePinFingerprintFragment);
        // The test reads the callback the shadow holds in a static field and calls it directly to
        // deliver a lockout error.
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        // Runs what the error handler posted to the main thread before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, button(again).getVisibility());
        // The PIN still unlocks after the sensor's lockout.
        enter(again, "1234");
        await(again::isFinishing);

        // With hardware gone, the settings screen has no fingerprint row at all.
        sensor.setIsHardwareDetected(false);
        assertNull(Robolectric.setupActivity(ProtectionSettingsActivity.class).findPreference("app_protection_fingerprint_enable"));
        assertEquals(R.string.pin_protection, PinProtectionPreference.getTitleRes(context));
    }
}
