/*
 * Checks that picking a message in the mail list opens its full view and marks it read in three
 * places: on the server, in the cached folder counter and in the cached message list. The Host
 * activity supplies the list's click callback, which swaps MailsFragment for MailViewFragment. The
 * single test loads the folders into the cache before the click so that the counter's drop can be
 * observed.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.fragments.adapter.MailListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailViewFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * Opens the message picked in its mail list over the list.
     */
    public static class Host extends BaseMailActivity implements MailListAdapter.Host {
        /**
         * Replaces the list with commitNow so the view fragment's widgets can be found as soon as
         * the click returns.
         */
        @Override
        public void onHeaderClick(HeaderInfo header) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, MailViewFragment.newInstance(header)).commitNow();
        }
    }

    /**
     * Checks the condition up to 200 times, 50 ms apart, idling the main looper each round so
     * posted results are delivered. On timeout it simply returns.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsThePickedMessageAndItBecomesRead() throws Exception {
        rule.signedIn("a@b.ru");
        MailRoutes.Message message = MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX,
                "x@y.ru", "Hello", "The whole text", 1);
        CommonDataManager dataManager = CommonDataManager.from(RuntimeEnvironment.getApplication());
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MailsFragment()).commitNow();
        ListView list = (ListView) host.findViewById(R.id.mail_list);
        // The server holds one message, so a count of one means the list load has finished.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The folder list, whose unread counter the reading lowers.
        dataManager.refreshFolders(new AccessHandler(host, null), invoker -> {
        });
        // Returns once the inbox is cached. The completion callback passed above does nothing.
        waitFor(() -> dataManager.getFolder(null, MailRoutes.INBOX) != null);
        // Confirms the message starts unread, so its later read state comes from opening it.
        assertTrue(((HeaderInfo) list.getAdapter().getItem(0)).isUnread());

        // Goes through Host.onHeaderClick, which swaps in the view fragment for this header.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TextView body = (TextView) host.findViewById(R.id.mail_view_body);
        // The body is filled asynchronously, so its first non-empty text marks the end of the
        // load.
        waitFor(() -> body.getText().length() > 0);

        assertEquals("Hello", ((TextView) host.findViewById(R.id.mail_view_subject)).getText().toString());
        assertEquals("From: x@y.ru", ((TextView) host.findViewById(R.id.mail_view_from)).getText().toString());
        assertEquals("The whole text", body.getText().toString());
        assertFalse(MailRoutes.isUnread(rule.server, message));
        MailBoxFolder inbox = dataManager.getFolder(null, MailRoutes.INBOX);
        assertEquals(0, inbox.getUnreadMessagesCount());
        assertFalse(dataManager.getMessages(MailRoutes.INBOX).get(0).isUnread());
    }
}
