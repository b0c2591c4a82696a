/*
 * Drives the folder drawer fragment inside a small activity against the test mail server that
 * ServerRule provides. setUp signs the account in and seeds the server with a display name, two
 * inbox messages and one spam message. Each test then calls open, which attaches FoldersFragment
 * and stores the list and header views in fields that positionOf and textOf read. Folders arrive
 * asynchronously, so every test polls with waitFor until the wanted row or toast appears before
 * asserting. The clear helper walks a folder's empty button through its confirmation dialog for
 * the two emptying tests.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mailserver.FolderEditRoutes;
import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.logic.content.FolderItemModel;
import ru.pelraro.ui.ActivityCallbacks;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.FolderClickListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoldersFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * Test activity that keeps every folder id the drawer reports through FolderClickListener, in
     * call order, so a test can read what a tap delivered.
     */
    public static class Host extends BaseMailActivity implements ActivityCallbacks, FolderClickListener {
        final List<Long> clicked = new ArrayList<>();

        @Override
        public void onFolderClicked(Long id) {
            clicked.add(id);
        }
    }

    private ListView list;
    private View header;

    @Before
    public void setUp() {
        rule.signedIn("a@b.ru");
        MailRoutes.setName(rule.server, "a@b.ru", "Ann", "Lee");
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "x@y.ru", "One", "Hi", 1);
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "x@y.ru", "Two", "Hi", 2);
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.SPAM, "s@y.ru", "Buy", "Now", 3);
    }

    /**
     * Builds and fully sets up the activity, then commits the fragment with commitNow so its views
     * exist for the lookups right after. The list and header fields stay unset until this runs.
     */
    private Host open() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FoldersFragment()).commitNow();
        list = (ListView) host.findViewById(R.id.folder_list);
        header = host.findViewById(R.id.current_account_login);
        return host;
    }

    /**
     * Checks the condition up to 200 times with a 50 ms sleep between tries, about ten seconds in
     * all. Each round idles the main looper so callbacks posted by background loads run. On
     * timeout it returns without failing and leaves the later assertions to fail.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Scans the adapter for the FolderItemModel row with a matching id and skips rows of other
     * types. It returns -1 when no row matches, so a "> 0" check also rejects row 0.
     */
    private int positionOf(long folderId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FolderItemModel && ((FolderItemModel) item).getId() == folderId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inflates a fresh row view for the position instead of reading a visible child, so it works
     * whether or not the list has been laid out.
     */
    private String textOf(int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    @Test
    public void drawerShowsTheAccountAndTheServersFoldersWithUnreadCounts() throws Exception {
        Host host = open();
        // Once the trash row appears, the server's folder list has reached the adapter.
        waitFor(() -> positionOf(MailRoutes.TRASH) > 0);

        assertEquals("a@b.ru", ((TextView) header).getText().toString());
        assertEquals("Ann Lee", ((TextView) host.findViewById(R.id.current_account_name)).getText().toString());
        assertEquals("Inbox", textOf(positionOf(MailRoutes.INBOX), R.id.folder_name));
        // The two unread inbox messages from setUp give "2", and the single spam message gives
        // "1".
        assertEquals("2", textOf(positionOf(MailRoutes.INBOX), R.id.folder_unread));
        assertEquals("1", textOf(positionOf(MailRoutes.SPAM), R.id.folder_unread));
        View sent = list.getAdapter().getView(positionOf(MailRoutes.SENT), null, list);
        // The sent folder shows neither an unread counter nor the action button, while spam,
        // checked next, does show the button.
        assertEquals(View.GONE, sent.findViewById(R.id.folder_unread).getVisibility());
        assertEquals(View.GONE, sent.findViewById(R.id.folder_action).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(positionOf(MailRoutes.SPAM), null, list)
                .findViewById(R.id.folder_action).getVisibility());
    }

    @Test
    public void folderTapReachesTheHost() throws Exception {
        Host host = open();
        waitFor(() -> positionOf(MailRoutes.SPAM) > 0);
        int spam = positionOf(MailRoutes.SPAM);

        // The row position is passed as both position and id. The assertion expects the folder id,
        // so the fragment must map the tapped row to its FolderItemModel id.
        list.performItemClick(list.getAdapter().getView(spam, null, list), spam, spam);
        assertEquals(MailRoutes.SPAM, (long) host.clicked.get(0));
    }

    @Test
    public void refusedRefreshIsToldAndLeavesTheDrawerEmpty() throws Exception {
        // Stores a different auth token for the account before the fragment opens. The test
        // expects the folder request made with it to end in a toast and no folder rows.
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(
                new android.accounts.Account("a@b.ru", "park.exchange.client.app"), "ru.pelraro", "stale");
        open();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Could not load the folders", ShadowToast.getTextOfLatestToast());
        assertTrue(positionOf(MailRoutes.INBOX) < 0);
    }

    /**
     * Taps the folder's clear button in the drawer and confirms.
     */
    private void clear(Host host, long folderId) {
        int row = positionOf(folderId);
        // The action button is clicked on a freshly inflated row view, not through the list's item
        // click.
        list.getAdapter().getView(row, null, list).findViewById(R.id.folder_action).performClick();
        // Idles the main looper so the confirmation DialogFragment is committed and can be found
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("CleanConfirmDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void emptiedSpamIsEmptyOnTheServerAndItsCounterGoes() throws Exception {
        // A second spam message raises its counter to "2", so the hidden counter after emptying
        // shows a real change.
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.SPAM, "s@y.ru", "Win", "Now", 4);
        Host host = open();
        waitFor(() -> positionOf(MailRoutes.SPAM) > 0);
        assertEquals("2", textOf(positionOf(MailRoutes.SPAM), R.id.folder_unread));

        clear(host, MailRoutes.SPAM);
        waitFor(() -> "Folder emptied".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, list.getAdapter().getView(positionOf(MailRoutes.SPAM), null, list)
                .findViewById(R.id.folder_unread).getVisibility());
        // setUp and this test added two inbox and two spam messages. Two left on the server means
        // only spam was emptied, and the inbox counter confirms the inbox was not touched.
        assertEquals(2, FolderEditRoutes.messageCount(rule.server, "a@b.ru"));
        assertEquals("2", textOf(positionOf(MailRoutes.INBOX), R.id.folder_unread));
    }

    @Test
    public void emptyingAFolderTheServerLacksIsTold() throws Exception {
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.TRASH, "s@y.ru", "Old", "Gone", 4);
        Host host = open();
        waitFor(() -> positionOf(MailRoutes.TRASH) > 0);
        // The folder is removed on the server only after the drawer has listed it, so its row and
        // button still exist while the empty request fails.
        FolderEditRoutes.removeFolder(rule.server, "a@b.ru", MailRoutes.TRASH);

        clear(host, MailRoutes.TRASH);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not empty the folder", ShadowToast.getTextOfLatestToast());
        // Four is the number of messages setUp and this test added, so the failed request deleted
        // none.
        assertEquals(4, FolderEditRoutes.messageCount(rule.server, "a@b.ru"));
    }
}
