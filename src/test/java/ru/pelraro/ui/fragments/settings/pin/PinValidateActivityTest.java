/*
 * Tests the lock screen that guards the app once a PIN is saved; setUp signs in two accounts and
 * saves PIN 1234 before each test. The first test goes through the splash screen: a cancelled lock
 * closes the app and the right PIN lets it run. The second covers the lockout after four wrong
 * PINs, whose countdown survives a new lock screen, and the logout that removes every account. The
 * third checks the lock timeout chosen in the settings by moving the main looper's clock on
 * between stop and restart.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.fragments.settings.SettingsActivity;
import ru.pelraro.util.pin.PinValidationService;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.await;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.enter;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.shown;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.wrongPin;

@RunWith(RobolectricTestRunner.class)
public class PinValidateActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Two accounts, so the logout path can show that all of them are removed.
        rule.signedIn("a@b.ru");
        rule.signedIn("c@d.ru");
        CommonDataManager.from(context).getPinStorage().savePin(new PinCode("1234"));
    }

    /**
     * The lock screen the screen asked for, or null; what else was started is passed over.
     */
    private static ShadowActivity.IntentForResult lockScreen(Activity screen) {
        // Each call removes one recorded start, so starts before the lock screen are used up and
        // later calls see only newer ones; starts with no component are passed over.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            if (started.intent.getComponent() != null
                    && PinValidateActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                // The app's lock screen is always asked for with the VALIDATE_PIN request code.
                assertEquals(RequestCode.VALIDATE_PIN.id(), started.requestCode);
                return started;
            }
        }
        return null;
    }

    private static String text(PinValidateActivity screen) {
        // The error text in the fragment now shown.
        return ((TextView) shown(screen).getView().findViewById(R.id.error)).getText().toString();
    }

    @Test
    public void startingTheAppAsksForThePinAndOnlyTheRightOneLetsItOn() throws Exception {
        // A launcher intent, as from the home screen; the splash screen forwards to the main
        // screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, SplashScreenActivity.class);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        SlideStackActivity app = Robolectric.buildActivity(SlideStackActivity.class, main).setup().get();
        ShadowActivity.IntentForResult started = lockScreen(app);
        // the lock screen left unanswered closes the app
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(app.isFinishing());

        // The same intent builds the main screen anew, and it asks for the lock again since
        // nothing was validated.
        SlideStackActivity again = Robolectric.buildActivity(SlideStackActivity.class, main).setup().get();
        started = lockScreen(again);
        PinValidateActivity screen = Robolectric.buildActivity(PinValidateActivity.class, started.intent).setup().get();
        wrongPin(screen);
        assertTrue(shown(screen) instanceof ValidatePinErrorFragment);
        assertFalse(screen.isFinishing());
        enter(screen, "1234");
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // After RESULT_OK the main screen stays open, and a new settings screen is not locked
        // because the PIN was just entered.
        shadowOf(again).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertFalse(again.isFinishing());
        assertNull(lockScreen(Robolectric.setupActivity(SettingsActivity.class)));
    }

    @Test
    public void theFourthWrongPinLocksEntryForThirtySecondsEvenAcrossARestartAndLogoutSignsEveryAccountOut() throws Exception {
        SettingsActivity app = Robolectric.setupActivity(SettingsActivity.class);
        Intent intent = lockScreen(app).intent;
        ActivityController<PinValidateActivity> controller = Robolectric.buildActivity(PinValidateActivity.class, intent).setup();
        PinValidateActivity screen = controller.get();
        // Three wrong tries each show the plain error fragment, and by then the forgot button is
        // shown.
        for (int tries = 1; tries < 4; tries++) {
            wrongPin(screen);
            assertTrue(shown(screen) instanceof ValidatePinErrorFragment);
        }
        assertTrue(screen.findViewById(R.id.forgot_pin_button).isShown());
        // The fourth wrong try switches to the overflow fragment with a 30 s lock.
        wrongPin(screen);
        assertTrue(shown(screen) instanceof ValidatePinOverflowErrorFragment);
        assertEquals("Too many wrong PINs. Try again in 30 s.", text(screen));
        // idleFor moves the looper clock on 10 s, and the text drops to 20 s, so the countdown
        // runs on main-thread tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Too many wrong PINs. Try again in 20 s.", text(screen));

        // Destroying the screen and building a new one from the same intent still shows the
        // overflow fragment, so the lockout outlives the activity.
        controller.pause().stop().destroy();
        PinValidateActivity again = Robolectric.buildActivity(PinValidateActivity.class, intent).setup().get();
        assertTrue(shown(again) instanceof ValidatePinOverflowErrorFragment);
        // The remaining 20 s end the lockout and the plain PIN fragment returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shown(again) instanceof ValidatePinFragment);

        // Four more wrong tries lock entry again before the logout link is used.
        for (int tries = 0; tries < 4; tries++) {
            wrongPin(again);
        }
        shown(again).getView().findViewById(R.id.logout_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) again.getSupportFragmentManager()
                .findFragmentByTag("exit_all_dialog_tag")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        // The lock screen finishes with this result code, which is neither RESULT_OK nor
        // RESULT_CANCELED.
        assertEquals(7629, shadowOf(again).getResultCode());

        // Delivering that code to the app removes both of setUp's accounts and starts the logout
        // intent.
        shadowOf(app).receiveResult(intent, 7629, null);
        assertEquals(0, AccountManager.get(context).getAccountsByType("park.exchange.client.app").length);
        assertEquals("ru.pelraro.mailapp.ACTION_LOGOUT", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void theLockTimeoutChosenInTheSettingsDecidesWhenTheAppLocksAgain() {
        // After the reset the PIN counts as just entered, so the settings screen opens unlocked.
        Locator.from(context).locate(PinValidationService.class).resetTimer();
        ActivityController<SettingsActivity> app = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull(lockScreen(app.get()));
        // Recreating the screen, as on a configuration change, does not lock it.
        app.recreate();
        assertNull(lockScreen(app.get()));
        // With the default timeout, stopping and restarting locks at once.
        app.pause().stop();
        app.restart();
        assertNotNull(lockScreen(app.get()));
        Locator.from(context).locate(PinValidationService.class).resetTimer();

        ActivityController<ProtectionSettingsActivity> opened = Robolectric.buildActivity(ProtectionSettingsActivity.class).setup();
        ProtectionSettingsActivity settings = opened.get();
        Preference timeout = settings.findPreference("app_protection_pin_lock_timeout");
        // Calls the listener directly with the enum constant's name as the new value; the summary
        // and the stored timeout both follow it.
        timeout.getOnPreferenceChangeListener().onPreferenceChange(timeout, "ONE_MINUTE");
        assertEquals("1 minute", timeout.getSummary());
        assertEquals(PinValidationService.PinExpiredTimeout.ONE_MINUTE, PinValidationService.getPinExpiredTimeout(context));

        // The protection settings are closed so that only the app's screen goes to the background.
        opened.pause().stop().destroy();
        app.pause().stop();
        // 50 s in the background is under a minute, so restarting does not lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        app.restart();
        assertNull(lockScreen(app.get()));
        app.pause().stop();
        // 61 s is over the minute, so the restart asks for the lock screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        app.restart();
        assertNotNull(lockScreen(app.get()));
    }
}
