package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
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
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import mailserver.MailRoutes;
import mailserver.MainScreenRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.sendmessage.SendMessageReason;
import ru.pelraro.logic.cmd.sendmessage.SendMessageState;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.MailAttacheEntryLocalFile;
import ru.pelraro.logic.sendmessage.SendMailService;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.NewMailActivity;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMailFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private NewMailActivity activity;
    private NewMailFragment fragment;

    @Before
    public void setUp() {
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, new ConfigProvider());
        rule.signedIn("a@b.ru");
        rule.server.addMailbox("c@d.ru", "secret");
        rule.server.addMailbox("e@f.ru", "secret");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /**
     * The main screen's compose action, and the screen it opens.
     */
    private void compose() {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.compose);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewMailActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(NewMailActivity.class, intent).setup().get();
        fragment = (NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("new_mail");
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private void send() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<SendMessagePersistParamsImpl> queue() throws Exception {
        return MailContentProvider.getDao(RuntimeEnvironment.getApplication(), SendMessagePersistParamsImpl.class).queryForAll();
    }

    @Test
    public void sentMailReachesTheRecipientsAndLeavesTheQueue() throws Exception {
        compose();
        fragment.toField.getInputView().setText("c@d.ru");
        fragment.copyField.getInputView().setText("e@f.ru");
        type(R.id.subject, "Hello");
        type(R.id.mailbox_create_new_body, "The text");
        send();
        waitFor(() -> activity.isFinishing() && queue().isEmpty());

        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonList("Hello"), MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX));
        assertEquals(Collections.singletonList("Hello"), MainScreenRoutes.subjects(rule.server, "e@f.ru", MailRoutes.INBOX));
        assertEquals(Collections.singletonList("Hello"), MainScreenRoutes.subjects(rule.server, "a@b.ru", MailRoutes.SENT));
        assertTrue(queue().isEmpty());
    }

    /**
     * Each refusal shows its message and sends nothing; the form stays open.
     */
    private void assertRefused(String message) throws Exception {
        send();
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(queue().isEmpty());
    }

    @Test
    public void sendIsRefusedWithoutRecipientsWithBadAddressesAndWithTooManyAttachments() throws Exception {
        compose();
        type(R.id.subject, "Hello");
        assertRefused("Add at least one recipient");
        fragment.toField.getInputView().setText("c@d.ru, nobody");
        assertRefused("The address in To is not valid");
        fragment.toField.getInputView().setText("nobody, none@");
        assertRefused("Some addresses in To are not valid");
        fragment.copyField.getInputView().setText("nobody");
        assertRefused("Some addresses in several fields are not valid");

        fragment.toField.getInputView().setText("c@d.ru");
        fragment.copyField.getInputView().setText("");
        List<MailAttacheEntry> files = new ArrayList<>();
        for (int i = 0; i <= 100; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "f" + i + ".txt");
            new FileOutputStream(file).close();
            files.add(new MailAttacheEntryLocalFile(file));
        }
        fragment.getAttachmentsEditor().addAttachments(files);
        send();
        assertTrue(fragment.attachLimitDialog.getDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(queue().isEmpty());
        assertTrue(MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX).isEmpty());
    }

    private static SendMessagePersistParamsImpl queued(String to, String subject, long sendDate) throws Exception {
        SendMessagePersistParamsImpl mail = new SendMessagePersistParamsImpl("a@b.ru", SendMessageState.QUEUED,
                subject, to, null, "Text");
        mail.setSendDate(sendDate);
        mail.setSendMessageReason(sendDate == 0 ? SendMessageReason.NEW_MAIL : SendMessageReason.SCHEDULE);
        MailContentProvider.getDao(RuntimeEnvironment.getApplication(), SendMessagePersistParamsImpl.class).create(mail);
        return mail;
    }

    @Test
    public void theQueueGoesInOrderAndAMailTheServerRefusesKeepsItsErrorState() throws Exception {
        queued("c@d.ru", "First", 0);
        queued("nobody", "Bad address", 0);
        queued("c@d.ru", "Never reached", 0);
        ServerRule.await(SendMailService.start(RuntimeEnvironment.getApplication(), null));

        assertEquals(Collections.singletonList("First"), MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX));
        List<SendMessagePersistParamsImpl> left = queue();
        assertEquals(2, left.size());
        assertEquals(SendMessageState.BAD_MESSAGE_ERROR, left.get(0).getState());
        assertEquals("Invalid address in to", left.get(0).getErrorMessage());
        assertEquals(SendMessageState.QUEUED, left.get(1).getState());

        MailContentProvider.getDao(RuntimeEnvironment.getApplication(), SendMessagePersistParamsImpl.class).delete(left);
        queued("c@d.ru", "Too late", System.currentTimeMillis() / 1000 - 60);
        ServerRule.await(SendMailService.start(RuntimeEnvironment.getApplication(), null));
        assertEquals("INVALID_SEND_DATE", queue().get(0).getErrorMessage());
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerSaveDraft(int button) throws Exception {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("save_draft");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backOnAFilledFormAsksWhetherToKeepADraft() throws Exception {
        compose();
        back();
        assertTrue(activity.isFinishing());

        compose();
        type(R.id.subject, "Plan");
        back();
        answerSaveDraft(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(queue().isEmpty());

        compose();
        fragment.toField.getInputView().setText("c@d.ru");
        type(R.id.subject, "Plan");
        back();
        answerSaveDraft(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !MainScreenRoutes.subjects(rule.server, "a@b.ru", MailRoutes.DRAFTS).isEmpty() && queue().isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonList("Plan"), MainScreenRoutes.subjects(rule.server, "a@b.ru", MailRoutes.DRAFTS));
        assertTrue(MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX).isEmpty());
        assertTrue(queue().isEmpty());
    }
}
