/*
 * Robolectric tests of the folder settings screen, opened through the hub's "folders" entry and
 * checked against ServerRule's fake server. Row 0 of the list opens the CREATE_FOLDER dialog.
 * Tapping a folder's row opens EDIT_FOLDER, whose items lead to the rename and delete dialogs.
 * Each test types into those dialogs, presses the positive button, then polls until the list or a
 * toast shows the outcome, and checks the folder on the server, where the first created folder has
 * id 1.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import mailserver.FolderEditRoutes;
import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoldersSettingsActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private FoldersSettingsActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        rule.signedIn("a@b.ru");
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference folders = ((PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("folders");
        Intent intent = folders.getIntent();
        activity = Robolectric.buildActivity(FoldersSettingsActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.folder_list);
        // More than one row means folders have loaded beyond the create entry at row 0.
        waitFor(() -> list.getCount() > 1);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 polls of 50 ms with the main looper idled each time; no failure when time runs
        // out, so callers assert afterwards.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int rowOf(String name) {
        // Returns the first position whose item equals the name, or -1. Row 0 is the create entry,
        // so callers treat a result above 0 as a listed folder.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        return -1;
    }

    private AlertDialog dialog(String tag) {
        // Idling first commits any pending dialog fragment, so a dialog shown by the last click
        // can be found; null means no fragment has that tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private void tap(int row) {
        // No row view is passed; the item click handler gets only the position and id.
        list.performItemClick(null, row, row);
    }

    private void createFolder(String name) throws Exception {
        // Row 0 is the create entry.
        tap(0);
        AlertDialog dialog = dialog("CREATE_FOLDER");
        ((EditText) dialog.findViewById(android.support.v4.R.id.text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Picks the folder's action (0 rename, 1 delete) and returns the dialog it opens.
     */
    private AlertDialog act(String folder, int action, String tag) {
        // Tapping a folder first opens EDIT_FOLDER, whose list items choose the action.
        tap(rowOf(folder));
        AlertDialog actions = dialog("EDIT_FOLDER");
        actions.getListView().performItemClick(null, action, action);
        return dialog(tag);
    }

    @Test
    public void createdFolderIsOnTheServerAndInTheList() throws Exception {
        createFolder("Work");
        // The row appears only after the create round trip; the server is then checked for folder
        // id 1.
        waitFor(() -> rowOf("Work") > 0);
        assertEquals("Work", FolderEditRoutes.folderName(rule.server, "a@b.ru", 1));
        assertEquals("Folder created", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyBlankAndTakenNamesAreRefusedAndTheDialogStays() throws Exception {
        // An empty name is refused with a toast and the dialog is not dismissed.
        createFolder("");
        assertEquals("Enter a folder name", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = dialog("CREATE_FOLDER");
        EditText field = (EditText) dialog.findViewById(android.support.v4.R.id.text);
        field.setText("   ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A name of only spaces gets the same toast, and the field is cleared to empty.
        assertEquals("Enter a folder name", ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getText().toString());
        field.setText("inbox");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lowercase "inbox" is refused as taken. The dialog stays open and no folder 1 reaches the
        // server.
        assertEquals("A folder named inbox already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog("CREATE_FOLDER").isShowing());
        assertNull(FolderEditRoutes.folderName(rule.server, "a@b.ru", 1));
    }

    @Test
    public void renamedFolderShowsItsNewName() throws Exception {
        createFolder("Work");
        waitFor(() -> rowOf("Work") > 0);
        AlertDialog rename = act("Work", 0, "RENAME_FOLDER");
        ((EditText) rename.findViewById(android.support.v4.R.id.text)).setText("Jobs");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rowOf("Jobs") > 0);
        assertEquals("Jobs", FolderEditRoutes.folderName(rule.server, "a@b.ru", 1));
        assertEquals("Folder renamed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameOfAGoneFolderOrAStandardOneIsTold() throws Exception {
        createFolder("Work");
        waitFor(() -> rowOf("Work") > 0);
        AlertDialog rename = act("Work", 0, "RENAME_FOLDER");
        // The rename dialog is opened first and the folder removed on the server afterwards, so
        // the request names a folder that is gone.
        FolderEditRoutes.removeFolder(rule.server, "a@b.ru", 1);
        ((EditText) rename.findViewById(android.support.v4.R.id.text)).setText("Jobs");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "The folder no longer exists".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("The folder no longer exists", ShadowToast.getTextOfLatestToast());

        // Spam is a standard folder: renaming it is refused with a different toast, and its server
        // name stays "Spam".
        rename = act("Spam", 0, "RENAME_FOLDER");
        ((EditText) rename.findViewById(android.support.v4.R.id.text)).setText("Junk");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Could not rename the folder".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Could not rename the folder", ShadowToast.getTextOfLatestToast());
        assertEquals("Spam", FolderEditRoutes.folderName(rule.server, "a@b.ru", MailRoutes.SPAM));
    }

    @Test
    public void deletedFolderAndItsMailAreGone() throws Exception {
        createFolder("Work");
        waitFor(() -> rowOf("Work") > 0);
        // A message in folder 1 lets the test see that deleting the folder also removes its mail.
        MailRoutes.addMessage(rule.server, "a@b.ru", 1, "x@y.ru", "Hi", "Text", 1);
        AlertDialog confirm = act("Work", 1, "DELETE_FOLDER");
        // The confirmation names the folder and warns that its messages go too.
        assertEquals("Delete the folder Work and all its messages?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // rowOf returns -1 once the row is gone.
        waitFor(() -> rowOf("Work") < 0);
        assertNull(FolderEditRoutes.folderName(rule.server, "a@b.ru", 1));
        // No messages remain in the mailbox at all, since the only message lived in folder 1.
        assertEquals(0, FolderEditRoutes.messageCount(rule.server, "a@b.ru"));
        assertEquals("Folder deleted", ShadowToast.getTextOfLatestToast());
        // Deleting one folder leaves the inbox on the server and in the list.
        assertNotNull(FolderEditRoutes.folderName(rule.server, "a@b.ru", MailRoutes.INBOX));
        assertFalse(rowOf("Inbox") < 0);
    }
}
