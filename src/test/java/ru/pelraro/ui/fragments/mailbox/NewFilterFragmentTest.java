/*
 * Covers creating and editing mail filters from the settings screens against the test server, down
 * to what the server stores. setUp signs in, loads the folders so the folder picker has names, and
 * reaches the filter list by firing the settings hub's "filters" entry. The list's controller is
 * kept so that pause and resume can reload it. Helpers follow the intents the screens start into
 * NewFilterActivity, read the save action's state, pick a target folder through the selection
 * dialog and read a list row's senders. The tests fill the form, save, and check the stored
 * filter, the toasts and whether the screen finished.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.contacts.SystemContactsStandIn;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import mailserver.FilterRoutes;
import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.server.LoadFoldersCommand;
import ru.pelraro.data.cmd.server.ServerCommandEmailParams;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.ui.fragments.settings.FiltersSettingsActivity;
import ru.pelraro.ui.fragments.settings.NewFilterActivity;
import ru.pelraro.ui.fragments.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewFilterFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause and resume the filter list, which reloads it from the server.
     */
    private ActivityController<FiltersSettingsActivity> filtersScreen;
    private FiltersSettingsActivity filters;
    private ListView list;

    /**
     * Signed in with the account's folders loaded, the filter list opened from the settings hub.
     */
    @Before
    public void setUp() throws Exception {
        rule.signedIn("a@b.ru");
        MailboxContextFactory mailbox = new MailboxContextFactory(CommonDataManager.from(context).getMailboxProfile("a@b.ru"));
        // ServerRule.await blocks until the folder load finishes, so the folder names exist before
        // any screen opens.
        ServerRule.await(new LoadFoldersCommand(context, new ServerCommandEmailParams(mailbox)).execute(ArbiterProvider.getArbiter(context)));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment hub = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference entry = hub.findPreference("filters");
        // Fires the entry's click listener directly. The intent it starts is then read from the
        // settings activity's shadow.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        filtersScreen = Robolectric.buildActivity(FiltersSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        filters = filtersScreen.get();
        list = (ListView) filters.findViewById(R.id.listView);
    }

    /**
     * This version asserts the condition after the loop, so a timeout of about ten seconds fails
     * the test here.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * The screen the intent goes to, as the manifest resolves it.
     */
    private ActivityController<NewFilterActivity> follow(Intent intent) {
        // Checks that the manifest routes the intent to NewFilterActivity, then starts that
        // activity with it and idles so its first work runs.
        assertEquals(NewFilterActivity.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<NewFilterActivity> screen = Robolectric.buildActivity(NewFilterActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private ActivityController<NewFilterActivity> openNew() {
        ((Toolbar) filters.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_new_filter, 0);
        return follow(shadowOf(filters).getNextStartedActivity());
    }

    /**
     * Idles first so menu updates posted by the form take effect. It returns the item without
     * pressing it.
     */
    private static MenuItem save(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.toolbar_action_save_filter);
    }

    /**
     * Opens the folder selection dialog and clicks each row whose item equals the name. If nothing
     * matches, nothing is clicked and the shown folder stays as it was.
     */
    private static void pickFolder(NewFilterActivity screen, String name) {
        screen.findViewById(R.id.moveTo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView folders = ((AlertDialog) ((FoldersDialog) screen.getSupportFragmentManager()
                .findFragmentByTag("FOLDER_SELECTION_DIALOG")).getDialog()).getListView();
        for (int i = 0; i < folders.getCount(); i++) {
            if (name.equals(folders.getItemAtPosition(i))) {
                folders.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the senders text from a freshly inflated row of the filter list.
     */
    private String senders(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.filter_from)).getText().toString();
    }

    @Test
    public void newFilterWithTypedAndPickedSendersIsStoredOnTheServerAndListed() throws Exception {
        // Registers a contacts provider, inserts one raw contact with one email data row and
        // grants READ_CONTACTS, so the address book lists that single address.
        Robolectric.setupContentProvider(SystemContactsStandIn.class, ContactsContract.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put("contact_id", 1);
        // The raw contact's id is the last path segment of the inserted URI, and it links the
        // email row to that contact.
        long raw = Long.parseLong(context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values).getLastPathSegment());
        values.clear();
        values.put("raw_contact_id", raw);
        values.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        values.put("data1", "ann@x.ru");
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // An inbox message from the contact's address exists before the filter is saved, so
        // applying the filter to existing messages can move it and mark it read.
        MailRoutes.Message mail = MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "ann@x.ru", "Hi", "Text", 1);
        NewFilterActivity screen = openNew().get();
        // Save stays disabled with no senders, and it is still disabled after a sender is typed
        // while no folder is picked.
        assertFalse(save(screen).isEnabled());
        CompoundLetterView from = (CompoundLetterView) screen.findViewById(R.id.from);
        from.getInputView().setText("bob@y.ru,");
        assertFalse(save(screen).isEnabled());

        ((ViewGroup) from).getChildAt(1).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class, pick).setup().get();
        ListView contacts = (ListView) book.findViewById(R.id.listView);
        contacts.performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(book).getResultIntent());
        // Picked addresses follow typed ones in chip order.
        assertEquals(Arrays.asList("bob@y.ru", "ann@x.ru"), from.getEmails());

        pickFolder(screen, "Spam");
        assertEquals("Spam", ((TextView) screen.findViewById(R.id.folder)).getText().toString());
        screen.findViewById(R.id.mark_as_read_container).performClick();
        screen.findViewById(R.id.apply_to_messages_container).performClick();
        // Save is enabled once senders and a folder are set.
        assertTrue(save(screen).isEnabled());
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_save_filter, 0);
        // waitFor asserts, so the test fails unless saving finishes the screen.
        waitFor(screen::isFinishing);

        // Takes the first filter id the server lists and reads that filter back.
        JSONObject stored = FilterRoutes.filter(rule.server, "a@b.ru", FilterRoutes.senders(rule.server, "a@b.ru").keySet().iterator().next());
        assertEquals("[\"bob@y.ru\",\"ann@x.ru\"] 950 true true", stored.get("from") + " " + stored.get("folder") + " " + stored.get("read") + " " + stored.get("apply_to_inbox"));
        // The filter was applied to the existing message: it now sits in the chosen folder and is
        // read.
        assertEquals(950L, FilterRoutes.folderOf(rule.server, mail));
        assertFalse(MailRoutes.isUnread(rule.server, mail));
        // Pausing and resuming the list reloads it, and it should now show the one new filter.
        filtersScreen.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    private static void tapSave(Activity screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_save_filter, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendersThatHaveAFilterOrAreNoAddressAreReportedAndRecreationKeepsTheChips() throws Exception {
        // Gives one sender an existing filter on the server, so the saves below can collide with
        // it.
        FilterRoutes.addFilter(rule.server, "a@b.ru", 950L, "x@y.ru");
        ActivityController<NewFilterActivity> controller = openNew();
        NewFilterActivity screen = controller.get();
        CompoundLetterView from = (CompoundLetterView) screen.findViewById(R.id.from);
        from.getInputView().setText("not-an-address");
        pickFolder(screen, "Trash");
        // Save is enabled even with invalid text, because the address check happens on saving.
        assertTrue(save(screen).isEnabled());
        tapSave(screen);
        assertEquals("not-an-address is not a valid address", ShadowToast.getTextOfLatestToast());
        // The invalid address stopped the save, which leaves only the filter that already existed.
        assertEquals(1, FilterRoutes.senders(rule.server, "a@b.ru").size());

        // Every sender has a filter: refused, the screen stays.
        from.getInputView().setText("x@y.ru");
        tapSave(screen);
        waitFor(() -> "x@y.ru already has a filter".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        // One of two has: the filter is made with the other.
        from.getInputView().setText("x@y.ru, z@y.ru");
        tapSave(screen);
        waitFor(screen::isFinishing);
        // The conflict toast is still the latest, and the new filter holds only the sender that
        // had no filter.
        assertEquals("x@y.ru already has a filter", ShadowToast.getTextOfLatestToast());
        assertTrue(FilterRoutes.senders(rule.server, "a@b.ru").containsValue(Arrays.asList("z@y.ru")));

        // Senders handed in with the intent are not added again when the screen is recreated.
        Intent intent = new Intent(context.getString(R.string.action_add_filter)).putExtra("account_name", "a@b.ru")
                .putExtra("from_emails", new String[]{"q@y.ru", "no address"});
        // The intent's preset list holds one valid and one invalid sender, and only the valid one
        // becomes a chip.
        controller = follow(intent);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        from = (CompoundLetterView) controller.get().findViewById(R.id.from);
        assertEquals(Arrays.asList("q@y.ru"), from.getEmails());
    }

    @Test
    public void editLoadsTheFilterFromTheServerAndSavesTheChange() throws Exception {
        // addFilter returns the new filter's id, which is used to read the filter back and later
        // to remove it.
        long id = FilterRoutes.addFilter(rule.server, "a@b.ru", 950L, "x@y.ru");
        filtersScreen.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.filter_edit).performClick();
        // The edit intent is kept so it can be followed again after the filter is deleted.
        Intent edit = shadowOf(filters).getNextStartedActivity();
        NewFilterActivity screen = follow(edit).get();
        CompoundLetterView from = (CompoundLetterView) screen.findViewById(R.id.from);
        // The filter's senders load from the server, so one chip marks the end of the load.
        waitFor(() -> from.getItemsCount() == 1);
        assertEquals("Edit filter", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // The folder label shows the folder stored with the filter.
        assertEquals("Spam", ((TextView) screen.findViewById(R.id.folder)).getText().toString());

        from.getInputView().setText("w@y.ru");
        pickFolder(screen, "Trash");
        screen.findViewById(R.id.mark_as_read_container).performClick();
        tapSave(screen);
        waitFor(screen::isFinishing);
        assertEquals("Filter saved", ShadowToast.getTextOfLatestToast());
        JSONObject stored = FilterRoutes.filter(rule.server, "a@b.ru", id);
        // The typed sender is added after the loaded one, and the folder and read flag reflect the
        // changes made here.
        assertEquals("[\"x@y.ru\",\"w@y.ru\"] 500002 true", stored.get("from") + " " + stored.get("folder") + " " + stored.get("read"));
        filtersScreen.pause().resume();
        // The list row joins the senders with ", ".
        waitFor(() -> "x@y.ru, w@y.ru".equals(senders(0)));

        // A filter the server no longer has can't be edited.
        FilterRoutes.removeFilter(rule.server, "a@b.ru", id);
        follow(edit);
        // waitFor asserts, so the test fails unless this failure toast appears.
        waitFor(() -> "Could not load the filter".equals(ShadowToast.getTextOfLatestToast()));
    }
}
