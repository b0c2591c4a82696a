/*
 * Robolectric tests of changing the account's phone number, run against the server from
 * ServerRule. Setup signs a user in, stores a name and a phone on the server, reaches the phone
 * screen from the settings hub and waits for the confirm-current-phone step. The tests cover the
 * success path: confirm the current number, enter a new one, confirm the new one. They also cover
 * a wrong code with the call and support offers that follow as time passes, and the refusal of the
 * same number. A final test ends the flow after repeated wrong codes. waitFor and screen idle the
 * main looper so server replies and fragment changes become visible.
 */
package ru.pelraro.ui.settings;

import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import mailserver.MailRoutes;
import mailserver.PhoneRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.ui.fragments.settings.ChangePhoneFragment;
import ru.pelraro.ui.fragments.settings.ConfirmNewPhoneFragment;
import ru.pelraro.ui.fragments.settings.ConfirmPhoneFragment;
import ru.pelraro.ui.fragments.settings.SettingsActivity;
import ru.pelraro.ui.fragments.settings.SettingsActivityTest;
import ru.pelraro.ui.writemail.FeedbackActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountPhoneSettingsActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private SettingsActivity hub;
    private AccountPhoneSettingsActivity activity;

    @Before
    public void openFromTheHub() throws Exception {
        rule.signedIn("anna@example.com");
        MailRoutes.setName(rule.server, "anna@example.com", "Anna", "");
        PhoneRoutes.setPhone(rule.server, "anna@example.com", "79161234567");
        hub = SettingsActivityTest.openFromTheMainScreen("Anna");
        // The hub's preference fragment sits in android.R.id.content. The stored digits
        // 79161234567 appear there as +79161234567.
        Preference phone = ((PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("phone");
        assertEquals("+79161234567", phone.getSummary());
        SettingsActivityTest.tap(hub, "phone");
        // The phone screen is built from the intent the hub started when its phone preference was
        // tapped.
        activity = Robolectric.buildActivity(AccountPhoneSettingsActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        waitFor(() -> screen() instanceof ConfirmPhoneFragment);
    }

    /**
     * Tries up to 200 times with 50 ms between tries, about 10 s. Unlike a failing wait, it gives
     * up silently, so it is the caller's next assertion that reports a timeout.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Fragment screen() {
        // Idles first, so pending fragment transactions commit before the lookup; this lets
        // waitFor conditions see a step change.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void enter(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void theCurrentPhoneIsConfirmedThenTheNewOneBecomesTheAccounts() throws Exception {
        assertEquals("Anna", shown(R.id.account_name));
        // The current number shows masked, with its last four digits replaced by asterisks.
        assertEquals("+7916123****", shown(R.id.phone));
        // Only the text is set, with no button press; entering the code alone moves the flow on.
        enter(R.id.code_text, PhoneRoutes.lastCode(rule.server, "79161234567"));
        waitFor(() -> screen() instanceof ChangePhoneFragment);

        enter(R.id.phone, "+7 926 000-11-22");
        activity.findViewById(R.id.change_phone_button).performClick();
        // the keyboard's Done while the request runs sends no second one
        ((EditText) activity.findViewById(R.id.phone)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> screen() instanceof ConfirmNewPhoneFragment);
        // No dialog shown during the request is still open once the confirm step appears.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertEquals("+7 926 000-11-22", shown(R.id.phone));
        enter(R.id.code_text, PhoneRoutes.lastCode(rule.server, "79260001122"));
        // Confirming the new number's code finishes the activity.
        waitFor(activity::isFinishing);

        // The server stores the new number as bare digits, although it was typed with spaces and a
        // dash.
        assertEquals("79260001122", PhoneRoutes.getPhone(rule.server, "anna@example.com"));
        assertEquals("The account's phone number is now +79260001122", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongCodeIsRefusedThenACallAndSupportAreOffered() throws Exception {
        String code = PhoneRoutes.lastCode(rule.server, "79161234567");
        // Picks a six-digit code that cannot equal the real one: 111111 when the real code is
        // 000000, otherwise 000000.
        enter(R.id.code_text, code.equals("000000") ? "111111" : "000000");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        // A refused code is cleared from the field.
        assertEquals("", shown(R.id.code_text));

        // Moves the main looper's clock 61 s forward, past the countdown, after which the call
        // offer replaces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(activity.getString(R.string.request_call_info), shown(R.id.info_counter_label));
        activity.findViewById(R.id.request_call_btn).performClick();
        // The call request is seen through the server issuing a new code for the number.
        waitFor(() -> !code.equals(PhoneRoutes.lastCode(rule.server, "79161234567")));
        assertEquals(4, PhoneRoutes.lastCode(rule.server, "79161234567").length());

        // Another 61 s turns the offer into contacting support.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(activity.getString(R.string.contact_support_info), shown(R.id.info_counter_label));
        activity.findViewById(R.id.contact_support_btn).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSameNumberIsRefusedAndTooManyWrongCodesEndTheFlow() throws Exception {
        enter(R.id.code_text, PhoneRoutes.lastCode(rule.server, "79161234567"));
        waitFor(() -> screen() instanceof ChangePhoneFragment);
        enter(R.id.phone, "+7 916 123-45-67");
        activity.findViewById(R.id.change_phone_button).performClick();
        // The same number in another format is refused at once, with no wait on the server.
        assertEquals("This is already the account's phone number", ShadowToast.getTextOfLatestToast());

        enter(R.id.phone, "+7 926 000-11-22");
        activity.findViewById(R.id.change_phone_button).performClick();
        waitFor(() -> screen() instanceof ConfirmNewPhoneFragment);
        String wrong = PhoneRoutes.lastCode(rule.server, "79260001122").equals("000000") ? "111111" : "000000";
        // Each wrong code is awaited until the field clears; after the third, the activity
        // finishes and the server keeps the old number.
        for (int i = 0; i < 3; i++) {
            enter(R.id.code_text, wrong);
            waitFor(() -> shown(R.id.code_text).isEmpty());
        }
        waitFor(activity::isFinishing);
        assertEquals("Too many wrong codes. Try again later", ShadowToast.getTextOfLatestToast());
        assertEquals("79161234567", PhoneRoutes.getPhone(rule.server, "anna@example.com"));
    }
}
