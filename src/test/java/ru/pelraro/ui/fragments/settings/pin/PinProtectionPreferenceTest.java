/*
 * Tests that the hub's protection row opens the protection settings at once when there is no PIN,
 * and only after the right PIN when one is saved. openFromHub clicks the row; when the hub asked
 * for a result with a code other than -1, it treats that as PIN validation: a wrong PIN, then
 * 1234, with the result passed back to the hub. Either way the protection settings must be the
 * next screen started.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.pelraro.ServerRule;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.fragments.settings.SettingsActivity;
import ru.pelraro.util.pin.PinValidationService;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.await;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.enter;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.shown;
import static ru.pelraro.ui.fragments.settings.pin.PinChangeActivityTest.wrongPin;

@RunWith(RobolectricTestRunner.class)
public class PinProtectionPreferenceTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clicks the hub's protection entry; a PIN, when there is one, is checked (a wrong one first,
     * then 1234). The protection settings the hub then opens.
     */
    static ProtectionSettingsActivity openFromHub() throws Exception {
        SettingsActivity hub = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("protection").performClick(fragment.getPreferenceScreen());
        ShadowActivity.IntentForResult next = shadowOf(hub).getNextStartedActivityForResult();
        // A request code of -1 is what a plain activity start records, so the settings were opened
        // straight away; anything else must be the validation request.
        if (next.requestCode != -1) {
            Intent validation = next.intent;
            assertEquals(RequestCode.VALIDATE_PIN_BEFORE_ENTER_SETTINGS.id(), next.requestCode);
            assertEquals("action_validate_pin", validation.getAction());
            PinChangeActivity screen = Robolectric.buildActivity(PinChangeActivity.class, validation).setup().get();
            // A wrong PIN keeps the screen open on an error fragment.
            wrongPin(screen);
            assertTrue(shown(screen) instanceof ValidatePinErrorFragment);
            assertFalse(screen.isFinishing());
            enter(screen, "1234");
            await(screen::isFinishing);
            // Passing the validation screen's own result code back lets the hub go on and start
            // the settings, which is then its next recorded start.
            shadowOf(hub).receiveResult(validation, shadowOf(screen).getResultCode(), null);
            next = shadowOf(hub).getNextStartedActivityForResult();
        }
        // On both paths the last started screen must be ProtectionSettingsActivity.
        assertEquals(ProtectionSettingsActivity.class.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProtectionSettingsActivity.class, next.intent).setup().get();
    }

    @Test
    public void theHubEntryOpensTheSettingsAtOnceWithoutAPinAndOnlyAfterTheRightPinWithOne() throws Exception {
        rule.signedIn("a@b.ru");
        // The opened settings screen serves as the context for reading whether the PIN is on.
        assertFalse(ProtectionSettingsActivity.isPinEnabled(openFromHub()));

        CommonDataManager.from(context).getPinStorage().savePin(new PinCode("1234"));
        // Just after savePin, a new SettingsActivity asks for the app's lock screen (as
        // PinValidateActivityTest shows); resetting the timer keeps that from happening, so the
        // next recorded start is the protection row's own validation.
        Locator.from(context).locate(PinValidationService.class).resetTimer();
        assertTrue(ProtectionSettingsActivity.isPinEnabled(openFromHub()));
    }
}
