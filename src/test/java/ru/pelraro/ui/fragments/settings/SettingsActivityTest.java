/*
 * Robolectric tests of the settings hub against the test mail server that ServerRule provides:
 * signing out, ending other sessions, and the rows that shape a new letter. Each test signs
 * accounts in through the rule, builds SettingsActivity, drives its rows through tap, then checks
 * the account store, the started intents, toasts or what the server recorded. Work that finishes
 * later is awaited by loops that sleep and then idle the main looper, so results posted to the
 * main thread reach the screen. openFromTheMainScreen and tap are public and static so other tests
 * can reuse the same navigation.
 */
package ru.pelraro.ui.fragments.settings;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mailserver.MailRoutes;
import mailserver.SendRoutes;
import mailserver.SessionRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.dialogs.ExitDialog;
import ru.pelraro.ui.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.ui.writemail.NewMailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit makes a new test instance, and so a new rule, for each test; signedIn and server come
     * from it.
     */
    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * The hub as a person opens it: the main screen's drawer button, once the main screen has
     * loaded the account's profile (the drawer shows its name).
     */
    public static SettingsActivity openFromTheMainScreen(String name) throws Exception {
        // setup() takes the main screen through create, start and resume, but the drawer's account
        // name is filled in only later.
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        TextView shown = (TextView) main.findViewById(R.id.current_account_name);
        // Polls up to 200 times with 50 ms sleeps, about 10 s in all, and stops early once the
        // drawer shows the name; if it never does, the loop just ends and the click still happens.
        for (int i = 0; i < 200 && !name.equals(shown.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The button only records a started intent; Robolectric does not launch it, so the test
        // builds SettingsActivity from that intent itself.
        main.findViewById(R.id.open_settings_screen_btn).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Taps the hub's row of the preference with the key.
     */
    public static void tap(SettingsActivity hub, String key) {
        // The hub's rows sit in the standard list view, and each item is the Preference itself,
        // which the cast in the loop relies on.
        ListView list = (ListView) hub.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // Every row whose key matches is clicked, not just the first; getView builds a
                // fresh row view to pass to the click.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Clicks show dialogs through fragment transactions posted to the main looper; without
        // this idle, findFragmentByTag would still return null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signOutRemovesTheAccountAndStartsOver() {
        rule.signedIn("anna@example.com");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(activity, "sign_out");

        // The confirmation is an ExitDialog fragment tagged "exit", and its message names the
        // account being signed out.
        AlertDialog dialog = (AlertDialog) ((ExitDialog) activity.getSupportFragmentManager().findFragmentByTag("exit")).getDialog();
        assertEquals("Sign out of anna@example.com?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button confirms; idling lets the account removal and the start of the next
        // screen run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The only signed-in account has been removed, so none of this account type remain.
        assertEquals(0, AccountManager.get(activity).getAccountsByType("park.exchange.client.app").length);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Starting over goes through an intent with the logout action that carries the removed
        // login.
        assertEquals("ru.pelraro.mailapp.ACTION_LOGOUT", next.getAction());
        assertEquals("anna@example.com", next.getStringExtra("account_login"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void terminatingSessionsEndsTheAccountsOtherSessionsOnly() throws Exception {
        // Anna ends up with two sessions: the one the app holds, whose auth token of type
        // "ru.pelraro" is read here, and a second opened directly on the server.
        android.accounts.Account anna = rule.signedIn("anna@example.com");
        String own = AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(anna, "ru.pelraro");
        String other = rule.server.openSession("anna@example.com");
        // Bob's session shows that ending sessions does not reach other accounts.
        rule.signedIn("bob@example.com");
        String bobs = rule.server.openSession("bob@example.com");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(activity, "terminate_sessions");
        // The negative button first: cancelling must remove the dialog fragment and leave the
        // other session live.
        dialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("terminate_sessions"));
        assertTrue(SessionRoutes.isLive(rule.server, "anna@example.com", other));

        tap(activity, "terminate_sessions");
        // Ending sessions finishes later; this polls up to 100 times at 100 ms, about 10 s, until
        // a toast appears.
        dialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Other sessions ended", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionRoutes.isLive(rule.server, "anna@example.com", other));
        // The app's own session survives, so only the other sessions were ended.
        assertTrue(SessionRoutes.isLive(rule.server, "anna@example.com", own));
        assertTrue(SessionRoutes.isLive(rule.server, "bob@example.com", bobs));
    }

    /**
     * The dialog fragment is tagged with the same string as the row's key.
     */
    private static AlertDialog dialog(SettingsActivity activity) {
        return (AlertDialog) ((TerminateSessionsDialog) activity.getSupportFragmentManager().findFragmentByTag("terminate_sessions")).getDialog();
    }

    @Test
    public void theComposeRowsSetCopyToSelfEachAccountsSignatureAndTheAnimation() throws Exception {
        rule.signedIn("anna@example.com");
        rule.signedIn("bob@example.com");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The hub's PreferenceFragment lives in the framework fragment manager at
        // android.R.id.content, not in the support manager that holds the dialogs.
        PreferenceFragment hub = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // A single tap turns copy-to-self on; its effect is checked at the end, where the sent
        // letter lands in Anna's own inbox.
        tap(activity, "copy_to_self");
        tap(activity, "animation_enabled");
        // One tap leaves animation off, so it is on before the tap.
        assertFalse(BaseSettingsActivity.isAnimationEnabled(activity));
        // Each signed-in account gets its own signature row, keyed "subscript_" plus the login and
        // titled with the login.
        assertEquals("bob@example.com", hub.findPreference("subscript_bob@example.com").getTitle());
        // Tapping opens the EditTextPreference's framework AlertDialog; the text is set and then
        // confirmed with its positive button.
        tap(activity, "subscript_anna@example.com");
        EditTextPreference signature = (EditTextPreference) hub.findPreference("subscript_anna@example.com");
        signature.getEditText().setText("Anna");
        ((android.app.AlertDialog) signature.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A new main screen reads the stored signature when a letter is composed.
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.compose);
        NewMailActivity compose = Robolectric.buildActivity(NewMailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The body starts as two empty lines, the "--" separator and then the signature.
        assertEquals("\n\n--\nAnna", ((TextView) compose.findViewById(R.id.mailbox_create_new_body)).getText().toString());
        ((CompoundLetterView) compose.findViewById(R.id.to)).getInputView().setText("bob@example.com");
        shadowOf(compose).clickMenuItem(R.id.toolbar_action_send);
        // Sending finishes later; this polls up to 400 times at 25 ms, about 10 s, until Anna's
        // inbox has a letter, the copy sent to herself.
        for (int i = 0; i < 400 && SendRoutes.contents(rule.server, "anna@example.com", MailRoutes.INBOX).isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server keeps the body as HTML, so the line break after "--" appears as <br>.
        assertTrue(SendRoutes.contents(rule.server, "anna@example.com", MailRoutes.INBOX).get(0).contains("--<br>Anna"));
    }
}
