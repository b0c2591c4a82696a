/*
 * Exercises the mail list fragment against the test server: the order of its rows, its reaction to
 * a change of current folder, and the mark-all-read flow. setUp seeds two inbox messages, one spam
 * message and a protected folder with id 7. It then attaches MailsFragment to a plain
 * BaseMailActivity and keeps its list. The markAllRead helper loads the folders into the cache and
 * opens the confirmation dialog, leaving each test to press the button and check the server and
 * the list.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import mailserver.FolderEditRoutes;
import mailserver.FolderRoutes;
import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.BaseMailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailsFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private ListView list;
    private BaseMailActivity host;
    /**
     * Kept so tests can ask the server whether this message is still unread.
     */
    private MailRoutes.Message older;

    @Before
    public void setUp() {
        rule.signedIn("a@b.ru");
        older = MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "x@y.ru", "Older", "First text", 1);
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "z@y.ru", "Newer", "Second text", 2);
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.SPAM, "s@y.ru", "Buy", "Now", 3);
        // A folder that needs a pin. Switching to it is expected to make the message load fail.
        FolderRoutes.addProtectedFolder(rule.server, "a@b.ru", 7, "Private", "pin");
        host = Robolectric.buildActivity(BaseMailActivity.class).setup().get();
        // commitNow makes sure the list view exists for the lookup below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MailsFragment()).commitNow();
        list = (ListView) host.findViewById(R.id.mail_list);
    }

    /**
     * Checks the condition up to 200 times, 50 ms apart, idling the main looper each round. On
     * timeout it returns without failing.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The adapter's items are HeaderInfo objects.
     */
    private HeaderInfo header(int position) {
        return (HeaderInfo) list.getAdapter().getItem(position);
    }

    @Test
    public void showsTheCurrentFoldersMessagesFromTheServerNewestFirst() throws Exception {
        // The inbox holds two messages, so a count of 2 means the first load is done. The message
        // added second is expected at row 0.
        waitFor(() -> list.getAdapter().getCount() == 2);

        assertEquals("Newer", header(0).getSubject());
        assertEquals("z@y.ru", header(0).getFrom());
        assertEquals("Older", header(1).getSubject());
        assertEquals("First text", header(1).getSnippet());
    }

    @Test
    public void followsTheCurrentFolderAndTellsOfALockedOne() throws Exception {
        waitFor(() -> list.getAdapter().getCount() == 2);
        CommonDataManager dataManager = CommonDataManager.from(RuntimeEnvironment.getApplication());

        // Setting the current folder on the shared data manager is enough to make the fragment
        // reload. Spam holds one message.
        dataManager.setCurrentFolderId(MailRoutes.SPAM);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Buy", header(0).getSubject());

        dataManager.setCurrentFolderId(7);
        // Checked without waiting: the list empties at once on the switch to the locked folder,
        // before the failure toast arrives.
        assertEquals(0, list.getAdapter().getCount());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not load the messages", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Loads the folders as the drawer does, then opens the list menu's mark-all-read confirmation.
     */
    private AlertDialog markAllRead() throws Exception {
        waitFor(() -> list.getAdapter().getCount() == 2);
        CommonDataManager dataManager = CommonDataManager.from(RuntimeEnvironment.getApplication());
        // The dialog's message contains the folder's unread count, so the folders are first loaded
        // into the cache as the drawer would load them.
        dataManager.refreshFolders(new AccessHandler(host, null), invoker -> { });
        waitFor(() -> dataManager.getFolder(null, MailRoutes.INBOX) != null);
        shadowOf(host).clickMenuItem(R.id.mark_all_read);
        // Idles so the dialog fragment is shown and can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("mark_all_read")).getDialog();
        // "2" is the inbox's unread count from setUp.
        assertEquals("Mark all 2 unread messages of the folder as read?",
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void markAllAsReadReadsTheFolderOnTheServerAndInTheList() throws Exception {
        markAllRead().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both rows must turn read. The loop returns as soon as they do.
        waitFor(() -> !header(0).isUnread() && !header(1).isUnread());
        assertFalse(header(0).isUnread());
        assertFalse(header(1).isUnread());
        assertFalse(MailRoutes.isUnread(rule.server, older));
        // The cached inbox counter drops to zero as well.
        assertEquals(0, CommonDataManager.from(RuntimeEnvironment.getApplication()).getFolder(null, MailRoutes.INBOX).getUnreadMessagesCount());
    }

    @Test
    public void refusedMarkAllAsReadIsToldAndChangesNothing() throws Exception {
        AlertDialog dialog = markAllRead();
        // Removing the inbox on the server after the dialog has opened makes the confirmed request
        // fail.
        FolderEditRoutes.removeFolder(rule.server, "a@b.ru", MailRoutes.INBOX);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The operation failed", ShadowToast.getTextOfLatestToast());
        assertTrue(MailRoutes.isUnread(rule.server, older));
        // header(1) is the older message, and it stays unread in the list just as on the server.
        assertTrue(header(1).isUnread());
    }
}
