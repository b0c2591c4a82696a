/*
 * Robolectric tests for the compose fragment in reply, forward and Outbox-edit modes. setUp signs
 * in an account and places one inbox message from another mailbox. open builds the main screen,
 * can switch to a drawer folder, opens the first mail, taps the given menu items, and passes the
 * intent that was started to start. start builds NewMailActivity and waits until the fragment is
 * filled or the activity finishes. quote reads the HTML last loaded into the quote's web view, and
 * sendTo sends the mail and checks that the server threaded it under the original.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mailserver.MailRoutes;
import mailserver.MainScreenRoutes;
import mailserver.ReplyRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.sendmessage.SendMessageState;
import ru.pelraro.logic.cmd.sendmessage.SendMessageType;
import ru.pelraro.logic.content.FolderItemModel;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.NewMailActivity;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.ui.fragments.mailbox.newmail.NewMailFragmentTest.waitFor;

/**
 * Reply and forward from the open message, and editing a mail waiting in the Outbox.
 */
@RunWith(RobolectricTestRunner.class)
public class FilledWithWebViewMailFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    /**
     * ReplyRoutes must report this message's id as the thread of every reply or forward.
     */
    private MailRoutes.Message original;
    private SlideStackActivity main;
    private NewMailActivity activity;
    private FilledWithWebViewMailFragment fragment;

    @Before
    public void setUp() {
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, new ConfigProvider());
        rule.signedIn("a@b.ru");
        rule.server.addMailbox("x@y.ru", "secret");
        rule.server.addMailbox("c@d.ru", "secret");
        original = MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "x@y.ru", "Hello", "The whole text", 1);
    }

    /**
     * Taps the folder in the drawer, its first mail, then the items, and opens the compose
     * screen that this starts.
     */
    private void open(Long folder, int... items) throws Exception {
        main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        if (folder != null) {
            ListView folders = (ListView) main.findViewById(R.id.folder_list);
            // Waiting for more than five rows makes sure the drawer's folders have loaded before a
            // row is looked up.
            waitFor(() -> folders.getAdapter().getCount() > 5);
            folders.performItemClick(null, row(folder), 0);
        }
        ListView mails = (ListView) main.findViewById(R.id.mail_list);
        // After a folder switch the wait also requires that the single row is no longer the
        // inbox's "Hello", so the list shows the chosen folder.
        waitFor(() -> mails.getAdapter().getCount() == 1 && (folder == null || !"Hello".equals(subject(mails))));
        mails.performItemClick(mails.getAdapter().getView(0, null, mails), 0, 0);
        // On the inbox path the menu items are tapped only after the body has text, once the
        // message has loaded.
        waitFor(() -> folder != null || ((android.widget.TextView) main.findViewById(R.id.mail_view_body)).length() > 0);
        for (int item : items) {
            main.findViewById(item).performClick();
        }
        // The compose screen is built from the intent that the menu action started.
        start(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The drawer's row of the folder; -1 when it lists none.
     */
    private int row(long folder) {
        // Returns the first position whose folder model id matches; the Outbox test uses -1 to
        // show that the folder is gone.
        ListView folders = (ListView) main.findViewById(R.id.folder_list);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            Object item = folders.getAdapter().getItem(i);
            if (item instanceof FolderItemModel && ((FolderItemModel) item).getId() == folder) {
                return i;
            }
        }
        return -1;
    }

    private static String subject(ListView mails) {
        // Reads the subject of the first row only; open calls this once the list holds exactly one
        // mail.
        return ((ru.pelraro.logic.header.HeaderInfo) mails.getAdapter().getItem(0)).getSubject();
    }

    private void start(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(NewMailActivity.class, intent).setup().get();
        fragment = (FilledWithWebViewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("new_mail");
        // Finishing counts as done too, because a mail missing from the queue closes the screen
        // without filling it.
        waitFor(() -> activity.isFinishing() || fragment.isFilled());
    }

    private String quote() {
        // The shadow records the data of the last loadDataWithBaseURL call, which holds the quoted
        // original.
        return shadowOf(fragment.getMailMessageContainer().getWebView()).getLastLoadDataWithBaseURL().data;
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private void sendTo(String login, String subject) throws Exception {
        // Tapping the menu's send item through the shadow goes through the activity's menu
        // handling.
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        // Delivery is seen when the recipient's inbox is no longer empty, and the thread check
        // comes after it.
        waitFor(() -> !MainScreenRoutes.subjects(rule.server, login, MailRoutes.INBOX).isEmpty());
        assertEquals(original.id, ReplyRoutes.threadOf(rule.server, login, MailRoutes.INBOX, subject));
    }

    @Test
    public void replyQuotesTheOriginalAndJoinsItsThread() throws Exception {
        open(null, R.id.menu_reply);
        assertEquals("x@y.ru", fragment.toField.getAddressesText());
        assertEquals("Re: Hello", field(R.id.subject).getText().toString());
        assertTrue(quote(), quote().contains("x@y.ru wrote:</div><blockquote>The whole text</blockquote>"));
        field(R.id.mailbox_create_new_body).setText("Thanks");
        sendTo("x@y.ru", "Re: Hello");
        // The copy in the sender's Sent folder also belongs to the original's thread.
        assertEquals(original.id, ReplyRoutes.threadOf(rule.server, "a@b.ru", MailRoutes.SENT, "Re: Hello"));
    }

    /**
     * A forward starts with no recipient and the original's header; tapping the quote moves it
     * into the editable body.
     */
    @Test
    public void forwardShowsTheOriginalsHeaderAndItsQuoteCanBeEdited() throws Exception {
        open(null, R.id.menu_more, R.id.menu_forward);
        assertEquals("", fragment.toField.getAddressesText());
        assertEquals("Fwd: Hello", field(R.id.subject).getText().toString());
        assertTrue(quote(), quote().contains("-------- Forwarded message --------<br>From: x@y.ru<br>"));

        WebView webView = fragment.getMailMessageContainer().getWebView();
        // Tapping the web view hides it and moves the quoted original into the editable body,
        // together with its forward header.
        webView.performClick();
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(field(R.id.mailbox_create_new_body).getText().toString().contains("Forwarded message"));
        fragment.toField.getInputView().setText("c@d.ru");
        sendTo("c@d.ru", "Fwd: Hello");
    }

    /**
     * A reply waiting in the queue, in the state its last attempt left it.
     */
    private SendMessagePersistParamsImpl queuedReply(SendMessageState state, String error) throws Exception {
        // The reply is written straight into the queue's DAO with the original's id, the
        // existing-reply HTML factory and a quoted mail, so the compose screen can rebuild both
        // the header fields and the quote from this row.
        SendMessagePersistParamsImpl mail = new SendMessagePersistParamsImpl("a@b.ru", state, "Re: Hi", "x@y.ru", null, "Thanks");
        mail.setMessageBodyPlain("Thanks");
        mail.setSendMessageType(SendMessageType.REPLY);
        mail.setSendingModeMessageId(original.id);
        mail.setHtmlBodyFactory(HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY.name());
        mail.setQuotedMail(new MailBodyProvider("x@y.ru", "a@b.ru", "Hello", 1, "The whole text"));
        mail.setLinkedAttachMetadata("");
        mail.setErrorMessage(error);
        // Only a mail with an error message gets a non-zero send date.
        mail.setSendDate(error == null ? 0 : 1);
        MailContentProvider.getDao(RuntimeEnvironment.getApplication(), SendMessagePersistParamsImpl.class).create(mail);
        return mail;
    }

    @Test
    public void anEditedReplyFromTheOutboxGoesWithItsOriginalsId() throws Exception {
        // The server-error state leaves the mail in the Outbox, where open finds it.
        queuedReply(SendMessageState.SERVER_ERROR, null);
        open(MailBoxFolder.OUTBOX);
        // Opening a queued mail gives the EditNewMailFragment subclass, which is filled from the
        // stored row.
        assertTrue(fragment instanceof EditNewMailFragment);
        assertEquals("x@y.ru", fragment.toField.getAddressesText());
        assertEquals("Re: Hi", field(R.id.subject).getText().toString());
        assertEquals("Thanks", field(R.id.mailbox_create_new_body).getText().toString());
        assertTrue(quote().contains("<blockquote>The whole text</blockquote>"));

        field(R.id.mailbox_create_new_body).setText("Thanks a lot");
        sendTo("x@y.ru", "Re: Hi");
        ListView outbox = (ListView) main.findViewById(R.id.mail_list);
        // After a successful send the mail leaves the queue, the Outbox list empties and the
        // drawer drops the Outbox row.
        waitFor(() -> outbox.getCount() == 0);
        assertEquals(0, outbox.getCount());
        assertEquals(-1, row(MailBoxFolder.OUTBOX));
    }

    /**
     * A send date the server refused as past says so; a mail gone from the queue was sent: the
     * form says so and opens the account's Sent folder.
     */
    @Test
    public void aPastSendDateIsReportedAndAMailGoneFromTheQueueShowsTheSentFolder() throws Exception {
        // The stored error is the code that the fragment reports as a send time in the past.
        queuedReply(SendMessageState.BAD_MESSAGE_ERROR, "INVALID_SEND_DATE");
        open(MailBoxFolder.OUTBOX);
        assertEquals("The send time must be in the future", ShadowToast.getTextOfLatestToast());

        Bundle args = new Bundle();
        args.putString("account", "a@b.ru");
        // No queued row has this id, which is the case of a mail that already left the queue.
        args.putLong("send_mail_persist_params_id", 999);
        start(new Intent(RuntimeEnvironment.getApplication(), NewMailActivity.class).putExtras(args));
        // The screen finishes as soon as it is built and says the message was sent.
        assertTrue(activity.isFinishing());
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        Intent folder = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(SlideStackActivity.class, folder).setup();
        // The started intent opens the main screen with the Sent folder selected.
        assertEquals(MailRoutes.SENT, CommonDataManager.from(activity).getCurrentFolderId());
    }
}
