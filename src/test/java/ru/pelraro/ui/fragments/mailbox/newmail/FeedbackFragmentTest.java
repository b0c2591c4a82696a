/*
 * Robolectric tests for the feedback screen reached from the settings hub. setUp registers a
 * ConfigProvider, signs in an account and creates the two recipient mailboxes. openFeedback
 * follows the hub's feedback preference to FeedbackActivity and returns its body field. send taps
 * send with the main looper idled on both sides. queue reads the persisted outgoing mails; the
 * tests watch it to tell when sending is over and to inspect a mail that could not leave.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import mailserver.MailRoutes;
import mailserver.MainScreenRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.sendmessage.SendMessageState;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.ui.fragments.settings.SettingsActivity;
import ru.pelraro.ui.writemail.FeedbackActivity;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.ui.fragments.mailbox.newmail.NewMailFragmentTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private FeedbackActivity activity;

    @Before
    public void setUp() {
        // The ConfigProvider is registered in the Locator before any screen is built.
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, new ConfigProvider());
        rule.signedIn("a@b.ru");
        rule.server.addMailbox("support@pelraro.ru", "secret");
        rule.server.addMailbox("qa@pelraro.ru", "secret");
    }

    /**
     * The settings hub's feedback entry, and the screen it opens.
     */
    private EditText openFeedback() {
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference entry = ((PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("feedback");
        // Starting the preference's intent from the hub records it, so getNextStartedActivity
        // returns it for the type check.
        hub.startActivity(entry.getIntent());
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        return (EditText) activity.findViewById(R.id.mailbox_create_new_body);
    }

    /**
     * Idling before the click runs pending work on the screen, and idling after it runs what the
     * click posts.
     */
    private void send() {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.toolbar_action_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<SendMessagePersistParamsImpl> queue() throws Exception {
        // Each call reads every row from the DAO again, so the polling conditions see fresh state.
        return MailContentProvider.getDao(RuntimeEnvironment.getApplication(), SendMessagePersistParamsImpl.class).queryForAll();
    }

    @Test
    public void feedbackFromTheSettingsHubReachesSupport() throws Exception {
        EditText body = openFeedback();
        // The body starts filled with three blank lines and a separator block holding the user and
        // the account count. Typed text goes at index 0, above that block.
        assertTrue(body.getText().toString().startsWith("\n\n\n====="));
        assertTrue(body.getText().toString(), body.getText().toString().contains("User: a@b.ru\nAccounts: 1\n"));
        body.getText().insert(0, "The app is slow");
        send();
        // Sending is over when the screen has finished and the queue is empty again.
        waitFor(() -> activity.isFinishing() && queue().isEmpty());

        List<String> received = MainScreenRoutes.subjects(rule.server, "support@pelraro.ru", MailRoutes.INBOX);
        assertEquals(1, received.size());
        // The subject that reaches support starts with "App|Android ".
        assertTrue(received.get(0), received.get(0).startsWith("App|Android "));
    }

    /**
     * An untouched form closes without asking and can't be sent; the override preference picks
     * the recipient; with the checkbox the collected debug file goes with the queued mail.
     */
    @Test
    public void unchangedFeedbackIsRefusedAndTheDebugFileIsAttached() throws Exception {
        openFeedback();
        // Back on an untouched form finishes the screen at once, without a dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        EditText body = openFeedback();
        // Sending the prefilled body unchanged is refused: a toast appears, the screen stays open
        // and nothing is queued.
        send();
        waitFor(() -> "Please describe your problem".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Please describe your problem", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(queue().isEmpty());

        // commit writes the override synchronously, so it is in place before send reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("preference_feedback_account_override", "qa@pelraro.ru").commit();
        // With the server stopped, the mail stays in the queue, where its recipient and attachment
        // can be read.
        rule.server.stop();
        body.getText().insert(0, "Crash");
        ((CheckBox) activity.findViewById(R.id.checkbox_attach_debug_information)).setChecked(true);
        send();
        // A state other than QUEUED shows that a send attempt was made and failed.
        waitFor(() -> activity.isFinishing() && queue().size() == 1 && queue().get(0).getState() != SendMessageState.QUEUED);

        SendMessagePersistParamsImpl queued = queue().get(0);
        assertEquals("qa@pelraro.ru", queued.getTo());
        List<MailAttacheEntry> attached = queued.createAttachmentsEditor().getAttachments();
        assertEquals(1, attached.size());
        // The attached debug file includes a dump of the preferences, the override among them.
        String debugInfo = new String(Files.readAllBytes(new File(attached.get(0).getFilePath()).toPath()));
        assertTrue(debugInfo, debugInfo.contains("preference_feedback_account_override = qa@pelraro.ru"));
    }
}
