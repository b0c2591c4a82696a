/*
 * Robolectric tests that drive the compose screen end to end against the test mail server supplied
 * by ServerRule, checking both the local send queue and the server's folders. compose() opens the
 * form through the main screen's compose menu item and stores the activity and fragment that every
 * other helper then uses, so it must run first in each test. Sends go through the toolbar button,
 * are persisted in the queue table read by queue(), and are delivered in the background. waitFor()
 * polls until that work settles. Feature flags reach the form through the ConfigProvider
 * registered in setUp, which enable() fills before a form is composed.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.contacts.SystemContactsStandIn;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import mailserver.MailRoutes;
import mailserver.MainScreenRoutes;
import mailserver.MoneyRoutes;
import mailserver.SendRoutes;
import park.exchange.client.app.R;
import payment.MoneyTransferStandIn;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.data.contact.Contact;
import ru.pelraro.data.contact.ContactsSyncAdapter;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.sendmessage.SendMessageReason;
import ru.pelraro.logic.cmd.sendmessage.SendMessageState;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.MailAttacheEntryLocalFile;
import ru.pelraro.logic.sendmessage.SendMailService;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.NewMailActivity;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rule gives each test its server and its signed-in account. The activity and fragment fields
 * stay null until compose() runs, and each later compose() call replaces them, so the helpers
 * always act on the newest form.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMailFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private NewMailActivity activity;
    private NewMailFragment fragment;

    /**
     * Tests that need flags call enable() on this instance before compose(), so the new form reads
     * those flags.
     */
    private final ConfigProvider config = new ConfigProvider();

    @Before
    public void setUp() {
        // Registration comes before sign-in and before any activity is built, so app code that
        // looks up ConfigProvider through the Locator gets this instance and not one of its own.
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, config);
        // One account is signed in as the sender, and two more mailboxes exist on the server only
        // as recipients. The Cc/Bcc test adds a third.
        rule.signedIn("a@b.ru");
        rule.server.addMailbox("c@d.ru", "secret");
        rule.server.addMailbox("e@f.ru", "secret");
    }

    /**
     * Polls for at most 800 rounds of 25 ms, about 20 s of wall time. It returns quietly even if
     * the condition never holds, so callers assert the outcome afterwards.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800 && !condition.call(); i++) {
            // The sleep gives background threads real time, and the idle runs the main-looper
            // tasks they post. Background results would not reach the UI with either step alone.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /**
     * The main screen's compose action, and the screen it opens.
     */
    private void compose() {
        // The real menu path is used, and the test asserts that it starts the compose activity.
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.compose);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewMailActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent, so the form gets the same extras the
        // main screen gave it. The fragment is found by its "new_mail" tag.
        activity = Robolectric.buildActivity(NewMailActivity.class, intent).setup().get();
        fragment = (NewMailFragment) activity.getSupportFragmentManager().findFragmentByTag("new_mail");
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private void send() throws Exception {
        // The first idle flushes pending text and focus work so the send handler sees the form as
        // typed. The second idle runs what the click posts.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.toolbar_action_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<SendMessagePersistParamsImpl> queue() throws Exception {
        // Reads every persisted outgoing mail. An empty list means that each send either finished
        // or never got queued.
        return MailContentProvider.getDao(RuntimeEnvironment.getApplication(), SendMessagePersistParamsImpl.class).queryForAll();
    }

    /**
     * A finger's tap on the view.
     */
    private static void tap(View view) {
        // Real touch events, DOWN and then UP at (1,1), go through the view's touch handling
        // rather than through a click listener alone.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCcBccRowOpensCcAndBccAndSentMailReachesEveryRecipientAndLeavesTheQueue() throws Exception {
        // A third mailbox is added so that To, Cc and Bcc each reach a different recipient.
        rule.server.addMailbox("g@h.ru", "secret");
        compose();
        fragment.toField.getInputView().setText("c@d.ru");
        // Cc and Bcc start folded, and only the combined Cc/Bcc row is shown.
        assertEquals(View.GONE, fragment.copyField.getVisibility());
        assertEquals(View.GONE, fragment.copyBlindCopyField.getChildAt(2).getVisibility());
        // A tap on the combined row unfolds Cc and Bcc and moves focus into Cc.
        tap(fragment.copyBlindCopyField.getInputView());
        assertTrue(fragment.copyField.getInputView().isFocused());
        assertEquals(View.VISIBLE, fragment.copyField.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, fragment.blindCopyField.getVisibility());
        fragment.copyField.getInputView().setText("e@f.ru");
        fragment.blindCopyField.getInputView().setText("g@h.ru");
        type(R.id.subject, "Hello");
        type(R.id.mailbox_create_new_body, "The text");
        send();
        // Passes only once the form has closed and the background sender has emptied the queue.
        waitFor(() -> activity.isFinishing() && queue().isEmpty());

        assertTrue(activity.isFinishing());
        // Each of the three recipients, including the Bcc one, gets exactly one copy, and the
        // sender's Sent folder holds one.
        for (String recipient : new String[]{"c@d.ru", "e@f.ru", "g@h.ru"}) {
            assertEquals(Collections.singletonList("Hello"), MainScreenRoutes.subjects(rule.server, recipient, MailRoutes.INBOX));
        }
        assertEquals(Collections.singletonList("Hello"), MainScreenRoutes.subjects(rule.server, "a@b.ru", MailRoutes.SENT));
        assertTrue(queue().isEmpty());

        // Next from To, with Cc and Bcc still folded, opens them at Cc.
        compose();
        // The editor action is sent directly to the To input, as the keyboard's Next key would
        // send it.
        fragment.toField.getInputView().onEditorAction(EditorInfo.IME_ACTION_NEXT);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.copyField.getInputView().isFocused());
    }

    /**
     * Each refusal shows its message and sends nothing; the form stays open.
     */
    private void assertRefused(String message) throws Exception {
        // The toast can be posted after the click, so the test polls for the expected text before
        // checking that the form stayed open and nothing was queued.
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
        // The refusals escalate: no recipient, one bad address among valid ones, only bad
        // addresses in To, and finally bad addresses in both To and Cc.
        assertRefused("Add at least one recipient");
        fragment.toField.getInputView().setText("c@d.ru, nobody");
        assertRefused("The address in To is not valid");
        fragment.toField.getInputView().setText("nobody, none@");
        assertRefused("Some addresses in To are not valid");
        fragment.copyField.getInputView().setText("nobody");
        assertRefused("Some addresses in several fields are not valid");

        // Recipients are made valid again so that only the attachment count can block the send.
        fragment.toField.getInputView().setText("c@d.ru");
        fragment.copyField.getInputView().setText("");
        List<MailAttacheEntry> files = new ArrayList<>();
        // The loop runs 101 times, for i from 0 through 100 inclusive, and creates 101 empty
        // files.
        for (int i = 0; i <= 100; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "f" + i + ".txt");
            new FileOutputStream(file).close();
            files.add(new MailAttacheEntryLocalFile(file));
        }
        fragment.getAttachmentsEditor().addAttachments(files);
        send();
        // This refusal shows a dialog rather than a toast, so assertRefused does not apply. The
        // server's inbox is checked as well, to show nothing left the device.
        assertTrue(fragment.attachLimitDialog.getDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(queue().isEmpty());
        assertTrue(MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX).isEmpty());
    }

    /**
     * Writes a mail straight into the queue as if the form had saved it. A sendDate of 0 marks an
     * immediate send, and any other value marks a scheduled one.
     */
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
        // The queue is filled before the service starts, so the three mails are taken in insertion
        // order.
        ServerRule.await(SendMailService.start(RuntimeEnvironment.getApplication(), null));

        // Only the first mail arrives. The second fails on its address, and the third is never
        // attempted.
        assertEquals(Collections.singletonList("First"), MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX));
        List<SendMessagePersistParamsImpl> left = queue();
        assertEquals(2, left.size());
        // The refused mail stays in the queue with its error state and message. The mail behind it
        // keeps QUEUED, so processing stopped at the failure.
        assertEquals(SendMessageState.BAD_MESSAGE_ERROR, left.get(0).getState());
        assertEquals("Invalid address in to", left.get(0).getErrorMessage());
        assertEquals(SendMessageState.QUEUED, left.get(1).getState());

        // The queue is emptied so that the next run sees only the late mail.
        MailContentProvider.getDao(RuntimeEnvironment.getApplication(), SendMessagePersistParamsImpl.class).delete(left);
        // The send date is in seconds: the current milliseconds divided by 1000, minus 60, is one
        // minute in the past.
        queued("c@d.ru", "Too late", System.currentTimeMillis() / 1000 - 60);
        ServerRule.await(SendMailService.start(RuntimeEnvironment.getApplication(), null));
        assertEquals("INVALID_SEND_DATE", queue().get(0).getErrorMessage());
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerSaveDraft(int button) throws Exception {
        // The "save_draft" dialog must already be showing, or the lookup returns null.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("save_draft");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backOnAFilledFormAsksWhetherToKeepADraft() throws Exception {
        // Back on an untouched form closes it without asking.
        compose();
        back();
        assertTrue(activity.isFinishing());

        compose();
        type(R.id.subject, "Plan");
        back();
        // Declining discards the draft: the form closes and nothing is queued.
        answerSaveDraft(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(queue().isEmpty());

        compose();
        fragment.toField.getInputView().setText("c@d.ru");
        type(R.id.subject, "Plan");
        back();
        answerSaveDraft(DialogInterface.BUTTON_POSITIVE);
        // Keeping the draft saves it to the sender's Drafts folder on the server. The draft is not
        // delivered, and the queue ends up empty.
        waitFor(() -> !MainScreenRoutes.subjects(rule.server, "a@b.ru", MailRoutes.DRAFTS).isEmpty() && queue().isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonList("Plan"), MainScreenRoutes.subjects(rule.server, "a@b.ru", MailRoutes.DRAFTS));
        assertTrue(MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX).isEmpty());
        assertTrue(queue().isEmpty());
    }

    private void enable(String... features) throws Exception {
        // Builds {"features": {name: true, ...}} under OMICRON. Each call makes a fresh holder
        // that holds only the names passed in, so a test passes all the flags it needs in one
        // call.
        JSONObject on = new JSONObject();
        for (String feature : features) {
            on.put(feature, true);
        }
        ConfigHolder holder = new ConfigHolder();
        holder.put(ConfigurationType.OMICRON, new DTORawConfiguration(new JSONObject().put("features", on)));
        config.setConfiguration(holder);
    }

    @Test
    public void aScheduledMailIsDeliveredAtItsDateAndAPastDateIsRefused() throws Exception {
        // With SEND_LATER off the form is not expected to offer scheduling, so the flag is set
        // before compose().
        enable("SEND_LATER");
        compose();
        fragment.toField.getInputView().setText("c@d.ru");
        type(R.id.subject, "Later");
        // The second date is 60000 ms, one minute, before now. It switches the form into
        // send-later mode with a time already past.
        fragment.onDateTimePicked(new Date(), new Date(System.currentTimeMillis() - 60000), "date");
        assertTrue(fragment.isSendLater());
        assertRefused("The send time must be in the future");

        // Cancelling clears the schedule. Confirming the picker with its preset time schedules the
        // mail again.
        activity.findViewById(R.id.cancel_schedule_btn).performClick();
        assertFalse(fragment.isSendLater());
        activity.findViewById(R.id.schedule_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DATE_TIME_PICKER_DIALOG");
        ((android.app.AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isSendLater());
        send();
        // The server holds the mail as scheduled and the queue is empty, but nothing has reached
        // the recipient yet.
        waitFor(() -> SendRoutes.scheduledCount(rule.server) == 1 && queue().isEmpty());
        assertEquals(1, SendRoutes.scheduledCount(rule.server));
        assertTrue(MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX).isEmpty());

        // Moves the server clock forward 2 × 3600 × 1000 = 7,200,000 ms, two hours. The assertion
        // below holds only if the time confirmed in the picker falls within those two hours.
        SendRoutes.advanceClock(rule.server, 2 * 3600 * 1000L);
        assertEquals(Collections.singletonList("Later"), MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX));
    }

    @Test
    public void aSmileChosenInTheEmojiPanelGoesIntoTheBody() throws Exception {
        compose();
        // The body gets focus first, so the chosen smile is inserted there.
        activity.findViewById(R.id.mailbox_create_new_body).requestFocus();
        activity.findViewById(R.id.toggle_btn).performClick();
        ViewGroup panel = (ViewGroup) fragment.getView();
        // The test takes the last child of the fragment's root, once the toggle is clicked, as the
        // panel, and its first child as a smile.
        TextView smile = (TextView) ((ViewGroup) panel.getChildAt(panel.getChildCount() - 1)).getChildAt(0);
        smile.performClick();
        // The body was empty, so after the click it holds exactly the smile's text.
        assertEquals(smile.getText().toString(), ((EditText) activity.findViewById(R.id.mailbox_create_new_body)).getText().toString());
    }

    private static void contact(String name, String email) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.CONTACT_ID, 1);
        // A raw contact is inserted first, and its new id links the name row and the email row
        // that follow.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        for (String[] row : new String[][]{{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name},
                {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email}}) {
            ContentValues data = new ContentValues();
            data.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            data.put(ContactsContract.Data.MIMETYPE, row[0]);
            data.put(ContactsContract.Data.DATA1, row[1]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, data);
        }
    }

    private static String emails(CompoundLetterView field) {
        // Returns the field's addresses as a single string. Where one address is expected, the
        // tests compare it directly.
        return field.getAddressesText();
    }

    @Test
    public void recipientsComeFromTheContactsAndTheAddressBookAndTheSenderCanBeSwitched() throws Exception {
        // A provider registered under the contacts authority receives the inserts made by
        // contact() and the form's later queries.
        Robolectric.setupContentProvider(SystemContactsStandIn.class, ContactsContract.AUTHORITY);
        contact("Anna Smith", "anna@x.ru");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // copy_to_self makes the form put the sender into Bcc. The two subscript_ keys hold a
        // signature for each of the two accounts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("copy_to_self", true).putString("subscript_a@b.ru", "Anna")
                .putString("subscript_g@h.ru", "Gleb").commit();
        // Signing in a second account gives the sender spinner a second entry, which position 1
        // selects below.
        rule.signedIn("g@h.ru");
        // The account's address book (its correspondents), synced as the system runs the adapter.
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "boris@y.ru", "Hi", "", 0);
        Account account = new Account("a@b.ru", "park.exchange.client.app");
        // A direct onPerformSync fills the account's address book from its mail, here the sender
        // of the message just added, without waiting for the system.
        new ContactsSyncAdapter(RuntimeEnvironment.getApplication()).onPerformSync(account, new Bundle(),
                "park.exchange.client.app.contacts", null, new SyncResult());
        compose();
        // Opening the form has also requested a sync of the account's contacts.
        assertTrue(ShadowContentResolver.getStatus(account, "park.exchange.client.app.contacts").syncRequests > 0);
        assertEquals("a@b.ru", fragment.getLogin());
        assertEquals("a@b.ru", emails(fragment.blindCopyField));
        // The body starts with two blank lines and then "--" and the first account's signature.
        assertEquals("\n\n--\nAnna", fragment.getBodyText());

        ListAdapter suggestions = fragment.toField.getInputView().getAdapter();
        ((Filterable) suggestions).getFilter().filter("ann");
        waitFor(() -> suggestions.getCount() == 1);
        assertEquals("anna@x.ru", ((Contact) suggestions.getItem(0)).getEmail());
        ((Filterable) suggestions).getFilter().filter("bor");
        waitFor(() -> suggestions.getCount() == 1 && "boris@y.ru".equals(((Contact) suggestions.getItem(0)).getEmail()));
        assertEquals("boris@y.ru", ((Contact) suggestions.getItem(0)).getEmail());

        // The To field's second child opens the address book for a result.
        fragment.toField.getChildAt(1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddressBookActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Only the low 16 bits are kept. The support library puts the fragment's own index above
        // them, and the fragment expects its plain request code.
        fragment.onActivityResult(pick.requestCode & 0xffff, Activity.RESULT_OK, new Intent()
                .putExtra("contact_email", "c@d.ru").putExtra("contact_display_name", "Carl"));
        assertEquals("c@d.ru", fragment.toField.getTokens().get(0).getEmail());

        Spinner accounts = (Spinner) activity.findViewById(R.id.spinner);
        AdapterView.OnItemSelectedListener listener = accounts.getOnItemSelectedListener();
        // The listener is called directly with position 1. Switching the sender replaces the Bcc
        // self-copy, the Cc/Bcc row and the signature.
        listener.onItemSelected(accounts, null, 1, 1);
        assertEquals("g@h.ru", fragment.getLogin());
        assertEquals("g@h.ru", emails(fragment.blindCopyField));
        assertEquals("g@h.ru", emails(fragment.copyBlindCopyField));
        assertEquals("\n\n--\nGleb", fragment.getBodyText());
        type(R.id.subject, "From Gleb");
        send();
        waitFor(() -> queue().isEmpty() && !MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX).isEmpty());
        // Copy-to-self puts the mail in the new sender's Sent folder and Inbox, and the first
        // account's Sent folder stays empty.
        assertEquals(Collections.singletonList("From Gleb"), MainScreenRoutes.subjects(rule.server, "g@h.ru", MailRoutes.SENT));
        assertEquals(Collections.singletonList("From Gleb"), MainScreenRoutes.subjects(rule.server, "g@h.ru", MailRoutes.INBOX));
        assertTrue(MainScreenRoutes.subjects(rule.server, "a@b.ru", MailRoutes.SENT).isEmpty());
    }

    private static File file(String name, int size) throws Exception {
        // The file is filled with the given number of zero bytes, so its length equals size.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void attachmentsFromThePickerAreListedRemovableAndSentWithTheMail() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        compose();
        fragment.toField.getInputView().setText("c@d.ru");
        type(R.id.subject, "Files");
        // The picker offers four actions. "From another app" opens a system chooser, whose chosen
        // file is returned straight to the fragment.
        Intent pick = pickAttachment("From another app", "File", "Image from gallery", "From another app", "File from the cloud");
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        fragment.onActivityResult(RequestCode.GET_ATTACH_FROM_ANOTHER_APP.id(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("a.txt", 2000))));
        // "File" opens the app's file browser; the file tapped there is attached.
        Environment.getExternalStorageDirectory().mkdirs();
        // The file is moved onto external storage so the app's file browser lists it first.
        assertTrue(file("b.txt", 2000).renameTo(new File(Environment.getExternalStorageDirectory(), "b.txt")));
        Intent browse = pickAttachment("File", "File", "Image from gallery", "From another app", "File from the cloud");
        MailFileBrowserActivity browser = Robolectric.buildActivity(MailFileBrowserActivity.class, browse).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.file_browser_list);
        assertEquals("b.txt", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // The browser's own result code and intent are passed on, just as the activity would
        // deliver them.
        fragment.onActivityResult(RequestCode.GET_ATTACH_FROM_FILE_BROWSER.id(), shadowOf(browser).getResultCode(),
                shadowOf(browser).getResultIntent());
        // Two files of 2000 bytes give 4000 B, shown as "4.0 kB".
        assertEquals("2 attachments, 4.0 kB", ((TextView) activity.findViewById(R.id.mailbox_attach_count_label)).getText().toString());
        // Removing index 0 drops the first file, leaving one file of 2000 B.
        fragment.attachmentRemoveListener.onRemove(0);
        assertEquals("1 attachment, 2.0 kB", ((TextView) activity.findViewById(R.id.mailbox_attach_count_label)).getText().toString());

        send();
        waitFor(() -> queue().isEmpty() && !MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX).isEmpty());
        // Only the second file arrives with the mail, listed with its exact byte size before the
        // HTML body.
        assertTrue(SendRoutes.contents(rule.server, "c@d.ru", MailRoutes.INBOX).get(0).startsWith("[b.txt (2000 B)] <html"));
        // The form uploaded the file under its progress dialog; the queued mail kept the upload.
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Both the maximum and the progress equal the file's 2000 bytes, so the upload ran to the
        // end.
        ProgressBar bar = (ProgressBar) ((ViewGroup) dialog.getChildAt(0)).getChildAt(1);
        assertEquals(Arrays.asList(2000, 2000), Arrays.asList(bar.getMax(), bar.getProgress()));
        // A single upload reached the server: the queued mail reused it instead of uploading the
        // file again.
        assertEquals(1, SendRoutes.uploadCount(rule.server));

        // With unlimited upload, the files past the mail's limit (here its count) go as cloud links.
        enable("UNLIMITED_UPLOAD");
        // enable() runs before compose(), so the new form reads UNLIMITED_UPLOAD.
        compose();
        fragment.toField.getInputView().setText("e@f.ru");
        List<MailAttacheEntry> files = new ArrayList<>();
        // The loop makes 101 files of 20 B, f0 through f100. The test expects f0 to f99 inline and
        // f100 as a link.
        for (int i = 0; i <= 100; i++) {
            files.add(new MailAttacheEntryLocalFile(file("f" + i, 20)));
        }
        fragment.getAttachmentsEditor().addAttachments(files);
        send();
        waitFor(() -> queue().isEmpty() && !MainScreenRoutes.subjects(rule.server, "e@f.ru", MailRoutes.INBOX).isEmpty());
        String mail = SendRoutes.contents(rule.server, "e@f.ru", MailRoutes.INBOX).get(0);
        // The link's last path segment is read from the mail itself, so the test does not depend
        // on the id the server assigns.
        assertTrue(mail.contains("f99 (20 B)]") && mail.endsWith("</html>\nf100: " + rule.server.getUrl() + "cloud/"
                + mail.substring(mail.lastIndexOf('/') + 1)));
    }

    /**
     * Opens the file picker, checks its actions and takes the one named; the screen it starts.
     */
    private Intent pickAttachment(String action, String... actions) throws Exception {
        // Idling lets the "PICKER_DIALOG" fragment attach before the lookup.
        activity.findViewById(R.id.add_attach_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView)
                ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PICKER_DIALOG")).getDialog().findViewById(R.id.actions_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.add_attach_action)).getText().toString());
        }
        // The titles must match the expected actions exactly and in order, so a flag that adds an
        // action, such as money transfer, changes the list.
        assertEquals(Arrays.asList(actions), titles);
        // Drains any activities already started, so the intent returned below comes from this
        // pick.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            continue;
        }
        list.getChildAt(titles.indexOf(action)).performClick();
        // peek leaves the intent in place until it is taken on the next line, and the wait covers
        // an action that starts its screen asynchronously.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void pay(Intent intent) {
        // Builds the payment screen from the picker's intent and hands its result to the fragment
        // under the money request code.
        MoneyTransferStandIn service = Robolectric.buildActivity(MoneyTransferStandIn.class, intent).setup().get();
        fragment.onActivityResult(RequestCode.ATTACH_MONEY.id(), shadowOf(service).getResultCode(),
                shadowOf(service).getResultIntent());
    }

    @Test
    public void paidMoneyIsAttachedAndRemovingItCancelsTheTransferOnTheServer() throws Exception {
        enable("MONEY_TRANSFER", "SEND_LATER");
        MoneyRoutes.Transfer transfer = MoneyRoutes.addTransfer(rule.server, "a@b.ru", "t1");
        compose();
        pay(pickAttachment("Send money", "File", "Image from gallery", "From another app", "File from the cloud", "Send money"));
        // While paid is unset the payment screen returns no transfer, and nothing is attached.
        assertFalse(fragment.hasMoneyAttachments());

        MoneyTransferStandIn.paid = new AttachMoney("t1", "a@b.ru", AttachMoney.State.ATTACHED);
        pay(pickAttachment("Send money", "File", "Image from gallery", "From another app", "File from the cloud", "Send money"));
        // The static field is reset so that later picks and other tests see no payment.
        MoneyTransferStandIn.paid = null;
        assertTrue(fragment.hasMoneyAttachments());
        // Scheduling is hidden while money is attached, and it comes back once the transfer is
        // removed.
        assertEquals(View.GONE, activity.findViewById(R.id.schedule_btn).getVisibility());

        fragment.attachmentRemoveListener.onRemove(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing a money attachment asks for confirmation first. Confirming makes the server
        // mark the transfer cancelled.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("transaction_cancel_dlg");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> transfer.cancelled);
        assertTrue(transfer.cancelled);
        assertFalse(fragment.hasMoneyAttachments());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.schedule_btn).getVisibility());
    }

    @Test
    public void largeImagesOfferSmallerSizesAndTheChosenCopiesAreSent() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // A 3000 × 2000 JPEG is large enough to make the form offer smaller sizes before sending.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3000, 2000, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        compose();
        fragment.toField.getInputView().setText("c@d.ru");
        fragment.getAttachmentsEditor().addAttachments(Collections.singletonList(new MailAttacheEntry(photo.getPath(), null, photo.length())));
        // On the first attempt the size dialog is cancelled, which leaves the queue empty. On the
        // second attempt the fourth of its four entries is chosen.
        for (int attempt = 0; attempt < 2; attempt++) {
            send();
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("compress_dialog") != null);
            DialogFragment sizes = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("compress_dialog");
            android.widget.ListView list = ((AlertDialog) sizes.getDialog()).getListView();
            assertEquals(4, list.getAdapter().getCount());
            if (attempt == 0) {
                sizes.getDialog().cancel();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(queue().isEmpty());
            } else {
                list.performItemClick(list, 3, 3);
            }
        }
        waitFor(() -> queue().isEmpty() && !MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX).isEmpty());
        String mail = SendRoutes.contents(rule.server, "c@d.ru", MailRoutes.INBOX).get(0);
        // The attachment keeps its name, but its size differs from the original file, so a resized
        // copy was sent.
        assertTrue(mail, mail.startsWith("[photo.jpg (") && !mail.startsWith("[photo.jpg (" + photo.length() + " B)"));
    }
}
