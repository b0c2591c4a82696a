/*
 * Tests setting a PIN from the protection settings, and holds the static helpers the other PIN
 * tests import: shown, enter, await and wrongPin. The PIN must be typed twice; a mismatch shows
 * SetPinConfirmErrorFragment and saves nothing, while a match saves it and finishes with
 * RESULT_OK. Once that result reaches the settings screen, its checkbox shows the PIN as on.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.ui.RequestCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinChangeActivityTest {
    /**
     * Keypad button ids indexed by digit value, so DIGITS[3] is button3.
     */
    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The fragment now in the PIN screens' container; these screens swap fragments there as entry
     * goes on.
     */
    static Fragment shown(FragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void enter(FragmentActivity screen, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns a character into its index, so '7' gives 7; only the characters 0
            // to 9 fall inside the array.
            shown(screen).getView().findViewById(DIGITS[digit - '0']).performClick();
        }
        // Runs what the last click posted, such as a fragment swap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the PIN work on its executor, running what it posts to the main thread.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first; while it is false, fails once 10 s have passed, idles the
        // main looper, then sleeps 10 ms before checking again.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Enters a wrong PIN and waits for the screen that answers it.
     */
    static void wrongPin(FragmentActivity screen) throws InterruptedException {
        // The fragment from before is kept so the wait ends as soon as another replaces it; "0000"
        // is wrong because these tests save 1234.
        Fragment before = shown(screen);
        enter(screen, "0000");
        await(() -> shown(screen) != before);
    }

    @Test
    public void enablingThePinAsksForItTwiceAndSavesItOnlyWhenBothMatch() throws Exception {
        rule.signedIn("a@b.ru");
        ProtectionSettingsActivity settings = Robolectric.setupActivity(ProtectionSettingsActivity.class);
        // Position 0 of the preference screen is the PIN row; clicking it starts the set-PIN
        // screen for a result.
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("action_set_pin", started.intent.getAction());
        assertEquals(RequestCode.SET_PIN.id(), started.requestCode);

        PinChangeActivity screen = Robolectric.buildActivity(PinChangeActivity.class, started.intent).setup().get();
        enter(screen, "1234");
        // The second entry differs from the first, so the confirmation fails and nothing is saved.
        enter(screen, "1235");
        assertTrue(shown(screen) instanceof SetPinConfirmErrorFragment);
        assertFalse(ProtectionSettingsActivity.isPinEnabled(context));

        // After the error, entry starts over with a first entry and a confirmation.
        enter(screen, "1234");
        enter(screen, "1234");
        // Saving finishes later, so the test waits for the screen to finish.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(ProtectionSettingsActivity.isPinEnabled(context));

        // Delivers the result the settings screen asked for; after that its checkbox reads
        // checked.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertTrue(((CheckBoxPreference) settings.findPreference("app_protection_pin_enable")).isChecked());
    }
}
