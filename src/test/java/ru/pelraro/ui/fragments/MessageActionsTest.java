/*
 * Checks the mail list's actions on checked messages, from the main screen, against a test server.
 * start sets up the folders, the messages and a configuration that turns on group handling for
 * Newsletters and sets how spam is confirmed. act checks rows by sender and picks a menu action;
 * fragment and answer find the dialogs that follow and press their buttons. The server helpers
 * then confirm which messages were marked, moved, deleted or reported.
 */
package ru.pelraro.ui.fragments;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import mailserver.FolderRoutes;
import mailserver.MailRoutes;
import mailserver.MessageActionRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.logic.content.AccessRequest;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.fragments.mailbox.MailsFragment;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mail list's actions on checked messages, from the main screen: the Inbox lists the
 * Newsletters group above Hello (x), Older (z); x also has Report in Work.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    /**
     * The Newsletters folder id, used both for the folder and for the group setting in the
     * configuration.
     */
    private static final long NEWSLETTERS = MessageActionRoutes.NEWSLETTERS;
    @Rule
    public final ServerRule rule = new ServerRule();
    private SlideStackActivity activity;
    /**
     * Kept so their state can be queried on the server later. The Draft message is not kept.
     */
    private MailRoutes.Message hello, older, report, deals;

    /**
     * Puts meta threads on for the Newsletters folder only. remove_by_default is true, so the spam
     * dialog starts with removal ticked. confirmSpam turns that dialog on or off.
     */
    private void start(boolean confirmSpam) throws Exception {
        JSONObject configuration = new JSONObject()
                .put("meta_threads", new JSONObject().put("enabled_folders", new JSONArray().put(NEWSLETTERS)))
                .put("mark_spam_confirmation", new JSONObject().put("enabled", confirmSpam).put("remove_by_default", true));
        rule.signedIn("a@b.ru");
        FolderRoutes.addProtectedFolder(rule.server, "a@b.ru", 1, "Work", null);
        FolderRoutes.addProtectedFolder(rule.server, "a@b.ru", NEWSLETTERS, "Newsletters", null);
        hello = MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "x@y.ru", "Hello", "Hi", 3);
        older = MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "z@y.ru", "Older", "Hi", 2);
        report = MailRoutes.addMessage(rule.server, "a@b.ru", 1, "x@y.ru", "Report", "Hi", 1);
        MailRoutes.addMessage(rule.server, "a@b.ru", 1, "x@y.ru", "Draft", "Hi", 1);
        deals = MailRoutes.addMessage(rule.server, "a@b.ru", NEWSLETTERS, "news@y.ru", "Deals", "Hi", 1);
        // A fresh provider, out of the reach of the app's own load at start-up.
        ConfigProvider provider = new ConfigProvider();
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, provider);
        ConfigHolder holder = new ConfigHolder();
        holder.put(ConfigurationType.OMICRON, new DTORawConfiguration(configuration));
        provider.setConfiguration(holder);
        activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        // The Inbox list has three rows: the Newsletters group, Hello and Older. Deals shows only
        // through the group.
        waitFor(() -> list().getCount() == 3);
    }

    /**
     * Up to 400 rounds, each sleeping 50 ms and advancing the looper clock by 50 ms, so about 20
     * s. A timeout does not fail here.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.mail_list);
    }

    /**
     * Linear scan of the list by each row's sender, returning -1 when the sender is absent. The
     * group row's sender reads "Newsletters".
     */
    private int row(String from) {
        for (int i = 0; i < list().getCount(); i++) {
            if (((HeaderInfo) list().getItemAtPosition(i)).getFrom().equals(from)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks the rows (a long tap on the first, taps on the others) and picks the menu action.
     */
    private void act(int action, String... froms) throws Exception {
        // Waits until every requested row is listed, because a reload can briefly leave rows out.
        waitFor(() -> java.util.Arrays.stream(froms).allMatch(from -> row(from) >= 0));
        MailsFragment mails = (MailsFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MailsFragment).findFirst().get();
        // The long click is sent to the fragment directly, with a null view and id 0, to start
        // selection mode on the first row.
        mails.onItemLongClick(list(), null, row(froms[0]), 0);
        for (int i = 1; i < froms.length; i++) {
            // Once selection mode is on, a plain item click toggles each further row's check.
            list().performItemClick(null, row(froms[i]), 0);
        }
        shadowOf(activity).clickMenuItem(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The looper is idled first so pending fragment transactions are committed. The result is null
     * when no fragment has the tag.
     */
    private DialogFragment fragment(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void answer(String tag, int button) {
        ((AlertDialog) fragment(tag).getDialog()).getButton(button).performClick();
    }

    @Test
    public void markingAGroupAsksFirstAndMarksTheWholeGroup() throws Exception {
        start(true);
        // Older is a single message, so no group question is asked. Its progress fragment shares
        // the tag the wait checks.
        act(R.id.mark_flag, "z@y.ru");
        // Its progress closes when the whole action (and the reload after it) is done, ending the edit mode.
        waitFor(() -> fragment("MARK_WITH_META_THREADS") == null);
        assertTrue(MessageActionRoutes.isFlagged(rule.server, older));

        // Selecting the Newsletters group together with Hello brings up the question naming the
        // groups.
        act(R.id.mark_read, "Newsletters", "x@y.ru");
        AlertDialog question = (AlertDialog) fragment("MARK_WITH_META_THREADS").getDialog();
        assertEquals("The selection holds whole groups (Newsletters). Apply to every message of them?",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // The negative answer applies nothing, so both Hello and Deals are still unread on the
        // server.
        answer("MARK_WITH_META_THREADS", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(MailRoutes.isUnread(rule.server, hello));
        assertTrue(MailRoutes.isUnread(rule.server, deals));

        // The selection is still active after the negative answer, so choosing the action again
        // brings up the same question.
        shadowOf(activity).clickMenuItem(R.id.mark_read);
        answer("MARK_WITH_META_THREADS", DialogInterface.BUTTON_POSITIVE);
        // The positive answer marks every message of the group plus Hello. Older, which was not
        // selected, stays unread.
        waitFor(() -> !((HeaderInfo) list().getItemAtPosition(row("x@y.ru"))).isUnread());
        assertFalse(MailRoutes.isUnread(rule.server, hello));
        assertFalse(MailRoutes.isUnread(rule.server, deals));
        assertTrue(MailRoutes.isUnread(rule.server, older));
    }

    @Test
    public void movingAGroupAndAMessageMovesThemAllAndTheListUpdates() throws Exception {
        start(true);
        act(R.id.move_to_folder, "x@y.ru", "Newsletters");
        AlertDialog folders = (AlertDialog) fragment("MOVE_TO_FOLDER").getDialog();
        // Scans the folder dialog's rows until one's text1 reads "Work", and uses that position
        // for the click.
        int work = 0;
        while (!"Work".equals(((TextView) folders.getListView().getAdapter().getView(work, null, folders.getListView())
                .findViewById(android.R.id.text1)).getText().toString())) {
            work++;
        }
        folders.getListView().performItemClick(null, work, work);
        // Moving a selection that includes a group asks first. The positive answer moves Hello and
        // Deals to folder 1.
        answer("MOVE_WITH_META_THREADS", DialogInterface.BUTTON_POSITIVE);
        // Hello's row leaves the Inbox list once the reload finishes. Older stays in the Inbox.
        waitFor(() -> row("x@y.ru") < 0);
        assertEquals(-1, row("x@y.ru"));
        assertEquals(1, MessageActionRoutes.folderOf(rule.server, hello));
        assertEquals(1, MessageActionRoutes.folderOf(rule.server, deals));
        assertEquals(MailRoutes.INBOX, MessageActionRoutes.folderOf(rule.server, older));
    }

    @Test
    public void spamAsksAsConfiguredCountsTheSendersOtherMailAndRemovesIt() throws Exception {
        start(true);
        act(R.id.mark_spam, "x@y.ru");
        // The first question confirms the spam action. With confirmation enabled, it is followed
        // by the MarkSpamComplete fragment, which cannot be cancelled.
        answer("MARK_SPAM", DialogInterface.BUTTON_POSITIVE);
        DialogFragment confirm = fragment("MarkSpamComplete");
        assertFalse(confirm.isCancelable());
        TextView remove = (TextView) confirm.getView().findViewById(R.id.remove_text);
        // The number of other messages loads asynchronously. It is 2 (Report and Draft), since
        // Hello itself is not counted.
        waitFor(() -> remove.getText().toString().contains("2"));
        assertEquals("Delete 2 other messages from this sender", remove.getText().toString());
        assertEquals("Later mail from x@y.ru will go to Spam.",
                ((TextView) confirm.getView().findViewById(R.id.confirmation_text)).getText().toString());
        assertTrue(((CheckBox) confirm.getView().findViewById(R.id.remove_checkbox)).isChecked());
        // As wide as the alert dialogs: 95% of a portrait screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Compared in integers to avoid fractions. For example, with a 1000 px wide screen the
        // dialog must be at least 950 px wide.
        assertTrue(confirm.getDialog().getWindow().getDecorView().getWidth() * 100 >= activity.getWindow().getDecorView().getWidth() * 95);

        confirm.getView().findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MailRoutes.INBOX, MessageActionRoutes.folderOf(rule.server, hello));
        assertFalse(MessageActionRoutes.isSpamSender(rule.server, "a@b.ru", "x@y.ru"));

        act(R.id.mark_spam, "x@y.ru");
        answer("MARK_SPAM", DialogInterface.BUTTON_POSITIVE);
        View view = fragment("MarkSpamComplete").getView();
        // Confirming before the count has loaded would not show removal, so the test waits for the
        // remove layout to be visible.
        waitFor(() -> view.findViewById(R.id.remove_layout).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> row("x@y.ru") < 0);
        // Hello goes to Spam, and Report is deleted because removal was ticked. The sender is
        // marked, and Older is untouched.
        assertEquals(MailRoutes.SPAM, MessageActionRoutes.folderOf(rule.server, hello));
        assertFalse(MessageActionRoutes.exists(rule.server, "a@b.ru", report));
        assertTrue(MessageActionRoutes.isSpamSender(rule.server, "a@b.ru", "x@y.ru"));
        assertEquals(MailRoutes.INBOX, MessageActionRoutes.folderOf(rule.server, older));
    }

    @Test
    public void withoutTheConfirmationSpamMovesOnlyTheChosenMailAndNewslettersOnlyConfirmsNewsletters() throws Exception {
        // With confirmation off there is no second dialog. Hello moves to Spam, Report stays and
        // the sender is still marked.
        start(false);
        act(R.id.mark_spam, "x@y.ru");
        answer("MARK_SPAM", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row("x@y.ru") < 0);
        assertEquals(MailRoutes.SPAM, MessageActionRoutes.folderOf(rule.server, hello));
        assertTrue(MessageActionRoutes.exists(rule.server, "a@b.ru", report));
        assertTrue(MessageActionRoutes.isSpamSender(rule.server, "a@b.ru", "x@y.ru"));

        // The new configuration replaces the old one at runtime. With newsletters_only, the
        // confirmation is allowed only when the parameter's flag is true.
        ConfigHolder holder = new ConfigHolder();
        holder.put(ConfigurationType.OMICRON, new DTORawConfiguration(new JSONObject().put("mark_spam_confirmation",
                new JSONObject().put("enabled", true).put("newsletters_only", true))));
        ConfigProvider.from(activity).setConfiguration(holder);
        assertFalse(CommonDataManager.from(activity).isAllowed(AccessRequest.MARK_SPAM_CONFIRMATION, new AccessRequest.NewslettersParam(activity, false)));
        assertTrue(CommonDataManager.from(activity).isAllowed(AccessRequest.MARK_SPAM_CONFIRMATION, new AccessRequest.NewslettersParam(activity, true)));
    }
}
