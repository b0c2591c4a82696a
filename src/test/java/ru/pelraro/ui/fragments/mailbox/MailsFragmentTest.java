package ru.pelraro.ui.fragments.mailbox;

import android.os.Looper;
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

import mailserver.FolderRoutes;
import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.BaseMailActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailsFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private ListView list;

    @Before
    public void setUp() {
        rule.signedIn("a@b.ru");
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "x@y.ru", "Older", "First text", 1);
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "z@y.ru", "Newer", "Second text", 2);
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.SPAM, "s@y.ru", "Buy", "Now", 3);
        FolderRoutes.addProtectedFolder(rule.server, "a@b.ru", 7, "Private", "pin");
        BaseMailActivity host = Robolectric.buildActivity(BaseMailActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MailsFragment()).commitNow();
        list = (ListView) host.findViewById(R.id.mail_list);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private HeaderInfo header(int position) {
        return (HeaderInfo) list.getAdapter().getItem(position);
    }

    @Test
    public void showsTheCurrentFoldersMessagesFromTheServerNewestFirst() throws Exception {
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

        dataManager.setCurrentFolderId(MailRoutes.SPAM);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Buy", header(0).getSubject());

        dataManager.setCurrentFolderId(7);
        assertEquals(0, list.getAdapter().getCount());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not load the messages", ShadowToast.getTextOfLatestToast());
    }
}
