/*
 * Robolectric tests of password-protected folders against the test mail server. setUp seeds two
 * locked folders, 7 and 8, a message in folder 7 and one in the inbox. The first test opens folder
 * 7 from the main screen through the folder_login dialog and then cancels the login for folder 8.
 * The second renames folder 7 from the folder settings, where the password is asked for first. The
 * helpers find a dialog by its fragment tag, type into its text field and press OK, and read
 * message subjects from the mail list, polling with waitFor.
 */
package ru.pelraro.ui.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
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

import java.util.concurrent.Callable;

import mailserver.FolderEditRoutes;
import mailserver.FolderRoutes;
import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.fragments.settings.FoldersSettingsActivity;
import ru.pelraro.ui.fragments.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderLoginDialogTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private FragmentActivity activity;

    @Before
    public void setUp() {
        rule.signedIn("a@b.ru");
        FolderRoutes.addProtectedFolder(rule.server, "a@b.ru", 7, "Private", "pin");
        FolderRoutes.addProtectedFolder(rule.server, "a@b.ru", 8, "Locked", "pw");
        MailRoutes.addMessage(rule.server, "a@b.ru", 7, "x@y.ru", "Secret", "Text", 1);
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "x@y.ru", "Hello", "Text", 1);
    }

    /**
     * Up to 200 rounds of a 50 ms real sleep plus running the main looper's due tasks, so about 10
     * s. It does not fail on timeout, so callers assert afterwards.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SlideStackActivity openPrivate() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SlideStackActivity.class)).setup().get();
        activity = main;
        // The folder click is made only once the data manager has folder 7 loaded from the server.
        waitFor(() -> CommonDataManager.from(main).getFolder(null, 7) != null);
        main.onFolderClicked(7L);
        waitFor(() -> dialog("folder_login") != null);
        return main;
    }

    /**
     * Idles first so pending fragment transactions run. It returns null when no fragment has the
     * tag, which the tests use to tell that a dialog has closed.
     */
    private AlertDialog dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Expects the tagged dialog to be showing; it fills the dialog's text field and presses the
     * positive button.
     */
    private void enter(String tag, String text) {
        AlertDialog dialog = dialog(tag);
        ((EditText) dialog.findViewById(android.support.v4.R.id.text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns null when the list has no row at position, so assertNull(subject(0)) means the list
     * is empty.
     */
    private String subject(int position) {
        ListView list = (ListView) activity.findViewById(R.id.mail_list);
        return list.getAdapter().getCount() <= position ? null : ((HeaderInfo) list.getAdapter().getItem(position)).getSubject();
    }

    @Test
    public void aLockedFolderOpensWithItsPasswordOnlyAndCancelGoesBackToTheInbox() throws Exception {
        SlideStackActivity main = openPrivate();
        // A wrong password shows a toast, keeps the dialog open and lists no messages.
        enter("folder_login", "nope");
        waitFor(() -> "Wrong folder password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Wrong folder password", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog("folder_login").isShowing());
        assertNull(subject(0));

        enter("folder_login", "pin");
        waitFor(() -> "Secret".equals(subject(0)));
        assertEquals("Secret", subject(0));
        assertNull(dialog("folder_login"));

        // Cancelling the login for folder 8 returns to the inbox, which the current folder id
        // confirms.
        main.onFolderClicked(8L);
        waitFor(() -> dialog("folder_login") != null);
        dialog("folder_login").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "Hello".equals(subject(0)));
        assertEquals(MailRoutes.INBOX, CommonDataManager.from(main).getCurrentFolderId());
    }

    @Test
    public void renamingALockedFolderAsksForItsPasswordThenWorks() throws Exception {
        // The folder settings screen is reached through the intent of the settings hub's "folders"
        // preference.
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference folders = ((PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("folders");
        activity = Robolectric.buildActivity(FoldersSettingsActivity.class, folders.getIntent()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.folder_list);
        waitFor(() -> list.getCount() > 7);
        // The second-to-last row is used; the name checks below read folder 7, so in the settings
        // list's order this row has to be that folder.
        int row = list.getCount() - 2;
        // The first rename is met with the password dialog, and after the password the name is
        // still "Private"; only the second attempt renames the folder.
        for (int attempt = 0; attempt < 2; attempt++) {
            list.performItemClick(null, row, row);
            dialog("EDIT_FOLDER").getListView().performItemClick(null, 0, 0);
            enter("RENAME_FOLDER", "Mine");
            if (attempt == 0) {
                waitFor(() -> dialog("FOLDER_LOGIN") != null);
                enter("FOLDER_LOGIN", "pin");
                waitFor(() -> dialog("FOLDER_LOGIN") == null);
                assertEquals("Private", FolderEditRoutes.folderName(rule.server, "a@b.ru", 7));
            }
        }
        waitFor(() -> "Mine".equals(FolderEditRoutes.folderName(rule.server, "a@b.ru", 7)));
        assertEquals("Mine", FolderEditRoutes.folderName(rule.server, "a@b.ru", 7));
    }
}
