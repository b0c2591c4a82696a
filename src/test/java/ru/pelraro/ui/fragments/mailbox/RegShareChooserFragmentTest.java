/*
 * Robolectric tests for the invite chooser that the welcome screen opens once a registration is
 * done and its share offer is taken. Each test fills the contacts provider through contact and
 * data, then calls openChooser. openChooser taps the share button, builds the chooser from the
 * intent that was started, and waits until the list has loaded. The tests then select rows and
 * press send, and check the toasts, whether the screen finishes, and the addresses that the test
 * server recorded as invited. setUp registers the provider before each test and tearDown shuts it
 * down after.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.contacts.SystemContactsStandIn;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import mailserver.RegistrationRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.ui.InviteContactsActivity;
import ru.pelraro.ui.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.ui.registration.RegistrationPhoneActivityTest.await;

@RunWith(RobolectricTestRunner.class)
public class RegShareChooserFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private SystemContactsStandIn contacts;

    @Before
    public void setUp() {
        // Registering under the contacts authority routes the app's resolver queries and the
        // inserts made by contact and data to this provider.
        contacts = Robolectric.setupContentProvider(SystemContactsStandIn.class, ContactsContract.AUTHORITY);
        // Both permissions are granted up front so that the app's permission checks pass without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        // Shutting the provider down after each test keeps contacts from one test out of the next
        // one's setUp.
        contacts.shutdown();
    }

    /**
     * Every raw contact gets CONTACT_ID 1 and a structured-name row with the family name "Lee". An
     * email row is added only when an address is given, so a null address leaves a contact with
     * just a name.
     */
    private void contact(String name, String email) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.CONTACT_ID, 1);
        // parseId reads the new row's id from the returned URI, and data links each data row to it
        // through RAW_CONTACT_ID.
        long id = ContentUris.parseId(context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));
        // In the structured-name columns, DATA1 is the display name, DATA2 the given name and
        // DATA3 the family name.
        data(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, name, "Lee");
        if (email != null) {
            // For an email row, DATA1 is the address and DATA2, the address type, is left null.
            data(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, null, null);
        }
    }

    private void data(long rawContactId, String mimeType, String data1, String data2, String data3) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DATA2, data2);
        values.put(ContactsContract.Data.DATA3, data3);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * The welcome screen opened after a registration, its share offer taken: the chooser it opens.
     */
    private InviteContactsActivity openChooser() throws Exception {
        // The extra makes the welcome screen show its share offer, whose button the next line
        // taps.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(context, WelcomeActivity.class).putExtra("show_reg_share", true)).setup().get();
        welcome.findViewById(R.id.reg_share_button).performClick();
        // The started intent is taken before idling, because it is the one later used to build the
        // chooser.
        Intent sent = shadowOf(welcome).getNextStartedActivity();
        // Idling runs the queued fragment transaction, which the two checks after it need.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(welcome.getSupportFragmentManager().findFragmentByTag("reg_share_fragment"));
        assertNotNull(welcome.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        final InviteContactsActivity chooser = Robolectric.buildActivity(InviteContactsActivity.class, sent).setup().get();
        // Loading is over when the list has more than one row with nothing selected (send
        // disabled), or when the empty view shows. The counts in the tests imply one row besides
        // the contacts that have an address, so row 1 is the first contact.
        await(() -> !chooser.findViewById(R.id.send_btn).isEnabled() && list(chooser).getCount() > 1
                || chooser.findViewById(R.id.empty_view).isShown());
        return chooser;
    }

    private static ListView list(InviteContactsActivity chooser) {
        return (ListView) chooser.findViewById(R.id.contacts_list);
    }

    @Test
    public void theChosenContactsAreInvitedAndTheScreenClosesWithItsMessage() throws Exception {
        rule.signedIn("new@example.com");
        contact("Ann", "ann@b.ru");
        contact("Bob", null);
        contact("Cid", "cid@b.ru");
        final InviteContactsActivity chooser = openChooser();
        ListView list = list(chooser);
        // Three rows means the extra row plus Ann and Cid; Bob has no address and gets no row.
        assertEquals(3, list.getCount());
        assertEquals(context.getString(R.string.reg_share_chooser_label),
                ((TextView) chooser.findViewById(R.id.chooser_label)).getText().toString());

        // Select all picks only the two contacts that have an address, so the button reads "Invite
        // 2".
        shadowOf(chooser).clickMenuItem(R.id.toolbar_action_select_all);
        assertEquals("Invite 2", ((Button) chooser.findViewById(R.id.send_btn)).getText().toString());
        // Row 2 is Cid, and clicking it deselects him, leaving only Ann.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("Invite 1", ((Button) chooser.findViewById(R.id.send_btn)).getText().toString());

        chooser.findViewById(R.id.send_btn).performClick();
        await(chooser::isFinishing);
        // Only Ann's address reaches the server, which shows that the deselection held.
        assertEquals(Collections.singletonList("ann@b.ru"), RegistrationRoutes.invited(rule.server, "new@example.com"));
        assertEquals("Invitations sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachCancelledSendingGivesUpItsOwnShare() throws Exception {
        rule.signedIn("new@example.com");
        contact("Ann", "ann@b.ru");
        InviteContactsActivity chooser = openChooser();
        // Row 1 is Ann, the only contact.
        list(chooser).performItemClick(null, 1, 1);
        for (int i = 1; i <= 2; i++) {
            chooser.findViewById(R.id.send_btn).performClick();
            // Cancelling the progress dialog does not stop the request: each pass waits for
            // exactly one more recorded invitation (1, then 2).
            ShadowDialog.getLatestDialog().cancel();
            // The lambda needs an effectively final copy of the loop counter.
            final int sent = i;
            await(() -> RegistrationRoutes.invited(rule.server, "new@example.com").size() == sent);
        }
        // The pause and the idle give any late callback from the cancelled sends a chance to close
        // the screen before the final check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void noneOrOverAHundredAreRefusedHereAndAServerRefusalSaysSo() throws Exception {
        // The account is added by hand with a token of "expired" instead of through rule.signedIn,
        // so the server refuses the send.
        Account account = new Account("new@example.com", "park.exchange.client.app");
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
        AccountManager.get(context).setAuthToken(account, "ru.pelraro", "expired");
        // The loop runs for i from 0 to 100, which makes 101 contacts, one more than the limit.
        for (int i = 0; i <= 100; i++) {
            contact("C" + i, "c" + i + "@b.ru");
        }
        InviteContactsActivity chooser = openChooser();
        // Nothing is selected yet, so the send is refused on the device.
        chooser.findViewById(R.id.send_btn).performClick();
        assertEquals("Pick at least one contact", ShadowToast.getTextOfLatestToast());
        // Select all picks all 101 contacts, which is over the limit of 100.
        shadowOf(chooser).clickMenuItem(R.id.toolbar_action_select_all);
        chooser.findViewById(R.id.send_btn).performClick();
        assertEquals("You can invite up to 100 contacts at once", ShadowToast.getTextOfLatestToast());

        ListView list = list(chooser);
        // Clicking row 1 deselects one contact, leaving exactly 100, so the request goes out and
        // the server's refusal is what gets reported.
        list.performItemClick(null, 1, 1);
        chooser.findViewById(R.id.send_btn).performClick();
        await(() -> "Could not send the invitations".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(chooser.isFinishing());
        assertTrue(RegistrationRoutes.invited(rule.server, "new@example.com").isEmpty());
    }
}
