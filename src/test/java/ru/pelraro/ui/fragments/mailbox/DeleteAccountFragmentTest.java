/*
 * Checks the account deletion screen, where a code from the server must be entered before the
 * account is deleted. open builds the screen from an intent and asks for a code: the delete
 * button, a confirmation, then a wait for the code field. type enters a code and waits for the
 * check to finish. One test enters the right code and expects deletion and logout. The other uses
 * up the wrong-code tries and then walks the timed offers of a call and of support.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mailserver.AccountDeleteRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.ui.fragments.settings.DeleteAccountActivity;
import ru.pelraro.ui.fragments.settings.Hub;
import ru.pelraro.ui.writemail.FeedbackActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountFragmentTest {
    private static final String ANNA = "anna@example.com";

    @Rule
    public final ServerRule rule = new ServerRule();

    private DeleteAccountActivity activity;

    /**
     * A code is requested as soon as the screen is built, so both tests start with the code field
     * showing.
     */
    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(DeleteAccountActivity.class, intent).setup().get();
        requestCode();
    }

    /**
     * Can be called again after the tries run out, since it presses the delete button and confirms
     * just as at the start.
     */
    private void requestCode() throws Exception {
        activity.findViewById(R.id.delete_account_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete_dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hub.waitFor(() -> shown(R.id.code_layout));
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Setting the text alone triggers the check, without pressing a button. The wait ends when the
     * loading dialog is gone.
     */
    private void type(String code) throws Exception {
        ((EditText) activity.findViewById(R.id.code_text)).setText(code);
        Hub.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("loading_progress_dialog") == null);
    }

    @Test
    public void codeFromTheServerDeletesTheAccountAndLogsOut() throws Exception {
        // The first name is stored as user data on the account that signedIn returns, and the
        // screen is reached through the settings hub.
        AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(rule.signedIn(ANNA), "account_key_first_name", "Anna");
        open(Hub.tap("delete_account"));
        assertEquals("Anna", text(R.id.account_name));
        assertEquals(ANNA, text(R.id.account_email));
        // After a code is requested, the initial delete view is hidden.
        assertFalse(shown(R.id.delete_account_view));

        // The correct code deletes the account on the server and removes every local account of
        // the app's type. The logout that follows carries the login.
        type(AccountDeleteRoutes.codeOf(rule.server, ANNA));
        assertFalse(AccountDeleteRoutes.exists(rule.server, ANNA));
        assertEquals(0, AccountManager.get(activity).getAccountsByType("park.exchange.client.app").length);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.pelraro.mailapp.ACTION_LOGOUT", next.getAction());
        assertEquals(ANNA, next.getStringExtra("account_login"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongCodesRunOutThenACallThenSupportAreOffered() throws Exception {
        rule.signedIn(ANNA);
        // Built directly from createIntent instead of the hub. In this path the account name field
        // is not shown.
        open(DeleteAccountActivity.createIntent(RuntimeEnvironment.getApplication(), ANNA));
        assertFalse(shown(R.id.account_name));
        String code = AccountDeleteRoutes.codeOf(rule.server, ANNA);
        // Changes only the first digit: "0" becomes "1" and any other digit becomes "0". For
        // example, 4821 gives 0821 and 0375 gives 1375, so the result always differs from the
        // code.
        String wrong = (code.charAt(0) == '0' ? "1" : "0") + code.substring(1);
        type(wrong);
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        // A rejected code also clears the field.
        assertEquals("", text(R.id.code_text));
        type(wrong);
        // The third wrong code uses up the tries. The delete view returns and the account still
        // exists on the server.
        type(wrong);
        assertEquals("Too many wrong codes. Try again later", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.delete_account_view));
        assertTrue(AccountDeleteRoutes.exists(rule.server, ANNA));

        requestCode();
        assertEquals("Enter the code we sent by SMS. You can ask for a call in 60 s", text(R.id.info_counter_label));
        // Advancing the clock 60 s, the time the label counts down, reveals the option to ask for
        // a call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(shown(R.id.request_call_view));
        activity.findViewById(R.id.request_call_button).performClick();
        Hub.waitFor(() -> !shown(R.id.request_call_view));
        assertEquals("Enter the code the call tells you. Support can help in 120 s", text(R.id.info_counter_label));

        // After the call, 120 s more reveal the support option, which opens the feedback screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(shown(R.id.contact_support_view));
        activity.findViewById(R.id.contact_support_button).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
