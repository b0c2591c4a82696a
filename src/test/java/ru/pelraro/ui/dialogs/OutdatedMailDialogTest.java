/*
 * Checks that queued outgoing mail older than the configured limit is held back when the main
 * screen opens, and that the dialog listing it either sends or discards it. setUp fills one
 * configuration holder and puts two mails straight into the local store: Old is three days old and
 * Fresh is new. open registers that holder in a new provider, starts the screen and waits for the
 * dialog fragment. Each test then presses one button and polls the local store and the test server
 * until the expected state appears.
 */
package ru.pelraro.ui.dialogs;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

import mailserver.MailRoutes;
import mailserver.MainScreenRoutes;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.sendmessage.SendMessageState;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutdatedMailDialogTest {
    /**
     * Milliseconds in a day. 24 * 3600 stays an int (86400), and multiplying by 1000L makes the
     * result a long (86,400,000).
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public final ServerRule rule = new ServerRule();
    /**
     * Filled in setUp and handed to the provider in open, so it has to be filled before open runs.
     */
    private final ConfigHolder holder = new ConfigHolder();
    private SlideStackActivity activity;

    @Before
    public void setUp() throws Exception {
        // 2 * 24 * 3600 = 172800, which is two days counted in seconds, while DAY is in
        // milliseconds. The dialog text asserted later reads "2 days".
        JSONObject configuration = new JSONObject().put("outdated_mail_time_limit", 2 * 24 * 3600);
        holder.put(ConfigurationType.OMICRON, new DTORawConfiguration(configuration));
        // Old goes back 3 * DAY and is past the two-day limit. Fresh has age 0 and stays under it.
        rule.signedIn("a@b.ru");
        rule.server.addMailbox("c@d.ru", "secret");
        queue("Old", 3 * DAY);
        queue("Fresh", 0);
    }

    private static void queue(String subject, long age) throws Exception {
        SendMessagePersistParamsImpl mail = new SendMessagePersistParamsImpl("a@b.ru", SendMessageState.QUEUED,
                subject, "c@d.ru", null, "Text of " + subject);
        // The date is moved back by age milliseconds, and this date is what the outdated check
        // compares against the limit.
        mail.setDate(System.currentTimeMillis() - age);
        MailContentProvider.getDao(RuntimeEnvironment.getApplication(), SendMessagePersistParamsImpl.class).create(mail);
    }

    /**
     * Polls up to 200 times. Each round sleeps 50 ms and runs the main looper's pending tasks, so
     * the wait lasts about 10 s at most. On timeout it returns quietly and the next assertion
     * fails instead.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The main screen, with the configuration in a fresh provider, out of the reach of the app's
     * own load at start-up, which may end at any time.
     */
    private AlertDialog open() throws Exception {
        // The provider is registered and given the holder before the activity is built, so the
        // screen reads this configuration when it starts.
        ConfigProvider provider = new ConfigProvider();
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, provider);
        provider.setConfiguration(holder);
        activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        // The dialog fragment is added asynchronously after start-up, so the test polls for its
        // tag rather than looking it up once.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("outdated_mails_dialog") != null);
        OutdatedMailDialog dialog = (OutdatedMailDialog) activity.getSupportFragmentManager().findFragmentByTag("outdated_mails_dialog");
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Counts the local rows whose "state" column equals the given state.
     */
    private static long queued(SendMessageState state) throws Exception {
        return MailContentProvider.getDao(RuntimeEnvironment.getApplication(), SendMessagePersistParamsImpl.class)
                .queryForEq("state", state).size();
    }

    @Test
    public void mailQueuedLongerThanTheLimitIsHeldBackUntilTheUserSendsIt() throws Exception {
        // When the screen opens, Old has already moved from QUEUED to OUTDATED, which makes the
        // count 1 in each state.
        AlertDialog dialog = open();
        assertEquals("1 message was not sent in 2 days.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, queued(SendMessageState.OUTDATED));
        assertEquals(1, queued(SendMessageState.QUEUED));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX).size() == 2);

        assertEquals(2, MainScreenRoutes.subjects(rule.server, "a@b.ru", MailRoutes.SENT).size());
        // The server can receive the mail before the local rows are cleared, so the test waits
        // separately for the queue to empty in both states.
        waitFor(() -> queued(SendMessageState.QUEUED) == 0);
        assertEquals(0, queued(SendMessageState.QUEUED) + queued(SendMessageState.OUTDATED));
    }

    @Test
    public void discardingDeletesOnlyTheHeldBackMail() throws Exception {
        // The negative button discards, and the test waits until no OUTDATED rows remain.
        open().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> queued(SendMessageState.OUTDATED) == 0);

        assertEquals(0, queued(SendMessageState.OUTDATED));
        // Fresh stays queued and nothing reaches the recipient's inbox. Pressing the button also
        // removes the dialog fragment.
        assertEquals(1, queued(SendMessageState.QUEUED));
        assertTrue(MainScreenRoutes.subjects(rule.server, "c@d.ru", MailRoutes.INBOX).isEmpty());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("outdated_mails_dialog"));
    }
}
