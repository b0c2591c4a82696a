/*
 * Tests the queries of SystemContactsProviderHelper over a contacts provider that Robolectric
 * registers under ContactsContract.AUTHORITY. setUp fills it through the content resolver with
 * five raw contacts, each having a structured name row plus further data rows, and tearDown shuts
 * it down so that every test starts from the same rows. Each test turns its results into a set of
 * emails with emails(), which also asserts that no two results share an email. A duplicated
 * contact therefore fails the test instead of being hidden by the set.
 */
package ru.pelraro.data.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.contacts.SystemContactsStandIn;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.logic.addressbook.AddressbookAutoCompleteAdapter.SuggestionType;
import ru.pelraro.logic.addressbook.ContactSuggestion;

import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SystemContactsProviderHelperTest {
    /**
     * MIME types of the email and phone data rows, which setUp writes most often.
     */
    private static final String EMAIL = CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    private static final String PHONE = CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

    private SystemContactsStandIn provider;
    private Context context;

    /** Raw contacts 1..5 in contacts 1..5: Abe is in this app's account, Carl has no email. */
    @Before
    public void setUp() {
        // Must run before any insert, because it makes the resolver route both the inserts below
        // and the helper's own queries to this provider.
        provider = Robolectric.setupContentProvider(SystemContactsStandIn.class, ContactsContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        long anna = rawContact(1, null, "Anna", "Brown");
        data(anna, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "annie", null, null);
        data(anna, PHONE, "+100", TYPE_MOBILE, null);
        data(anna, EMAIL, "anna@mail.com", null, null);
        // An empty phone number; the first test expects Anna's phones to be only +100 and +101, so
        // the helper leaves this row out.
        data(anna, PHONE, "", TYPE_MOBILE, null);
        data(anna, PHONE, "+101", TYPE_WORK, null);
        // Bob's com.google account type keeps him out of no result in these tests.
        data(rawContact(2, "com.google", "Bob", "Stone"), EMAIL, "bob@corp.com", null, null);
        // Abe is in the park.exchange.client.app account type, which getSystemContacts drops
        // unless its first flag is true and which the suggestion queries below do not return.
        data(rawContact(3, "park.exchange.client.app", "Abe", "Own"), EMAIL, "abe@mail.com", null, null);
        data(rawContact(4, null, "Carl", "Nomail"), PHONE, "+400", TYPE_MOBILE, null);
        data(rawContact(5, null, "Abby", "Lane"), EMAIL, "abby@corp.com", null, null);
    }

    @After
    public void tearDown() {
        provider.shutdown();
    }

    @Test
    public void getSystemContactsFoldsRowsOfEachRawContact() {
        // With both flags false, Abe (own account) and Carl (no email) are dropped, which leaves
        // three contacts.
        List<Contact> contacts = SystemContactsProviderHelper.getSystemContacts(context, false, false);
        assertEquals(set("anna@mail.com", "bob@corp.com", "abby@corp.com"), emails(contacts));
        Contact anna = null;
        for (Contact contact : contacts) {
            anna = "anna@mail.com".equals(contact.getEmail()) ? contact : anna;
        }
        // Given name, family name and nickname come from separate data rows of one raw contact,
        // folded into a single Contact.
        assertEquals("Anna Brown annie", anna.getName() + " " + anna.getLastName() + " " + anna.getNick());
        List<String> phones = new ArrayList<>();
        for (Phone phone : anna.getPhones()) {
            phones.add(phone.getNumber() + " " + phone.getType());
        }
        // Phones keep their insertion order together with their types, and the empty number
        // inserted between them is absent.
        assertEquals(Arrays.asList("+100 " + TYPE_MOBILE, "+101 " + TYPE_WORK), phones);
    }

    @Test
    public void getSystemContactsKeepsOwnAccountAndEmaillessContactsOnlyWhenAsked() {
        assertEquals(set("anna@mail.com", "bob@corp.com", "abe@mail.com", "abby@corp.com"),
                emails(SystemContactsProviderHelper.getSystemContacts(context, true, false)));
        // The second flag brings Carl back with a null email, which is why the expected set holds
        // null.
        assertEquals(set("anna@mail.com", "bob@corp.com", "abby@corp.com", null),
                emails(SystemContactsProviderHelper.getSystemContacts(context, false, true)));
        // With both flags true, all five raw contacts are returned.
        assertEquals(5, SystemContactsProviderHelper.getSystemContacts(context, true, true).size());
    }

    @Test
    public void getSuggestionsMatchesContactsWithEmailOutsideOwnAccountUpToLimit() {
        assertEquals(set("anna@mail.com"), suggestions("Brown", 10));
        // Ab also matches Abe by given name and email, but only Abby is suggested because Abe is
        // in the app's own account.
        assertEquals(set("abby@corp.com"), suggestions("Ab", 10));
        // Carl matches by name but has no email, so nothing is suggested.
        assertEquals(set(), suggestions("Carl", 10));
        // Neither name contains corp, so the match here comes from the email text.
        assertEquals(set("bob@corp.com", "abby@corp.com"), suggestions("corp", 10));
        // Two contacts match corp, and the limit of 1 cuts the result to one.
        assertEquals(1, SystemContactsProviderHelper.getSuggestions(context, "corp", 1).size());
    }

    @Test
    public void getEmailStartWithSuggestionsMatchesPatternsNewestFirstUpToLimit() {
        // Patterns are LIKE patterns that carry their own % wildcard; the mail% case below finds
        // nothing, so none is put in front of the pattern.
        String[] prefixes = {"ab%", "bob%"};
        assertEquals(set("abby@corp.com", "bob@corp.com"), emailStartWith(prefixes, 10));
        // With a limit of one, Abby (raw contact 5, inserted last) comes before Bob (raw contact
        // 2).
        assertEquals(set("abby@corp.com"), emailStartWith(prefixes, 1));
        assertEquals(set(), emailStartWith(new String[]{"mail%"}, 10));
    }

    @Test
    public void matchEmailsMatchesWholeAddressesInAnyAccount() {
        assertEquals(set("anna@mail.com", "abe@mail.com"), emails(SystemContactsProviderHelper.matchEmails(context,
                new String[]{"anna@mail.com", "abe@mail.com", "bob@corp", "%corp.com"})));
    }

    private Set<String> suggestions(String contains, int limit) {
        return emails(SystemContactsProviderHelper.getSuggestions(context, contains, limit));
    }

    private Set<String> emailStartWith(String[] patterns, int limit) {
        List<Contact> contacts = new ArrayList<>();
        // Unwraps each suggestion to its contact so that emails() can check and collect them.
        for (ContactSuggestion suggestion : SystemContactsProviderHelper.getEmailStartWithSuggestions(context,
                patterns, limit, SuggestionType.SYSTEM_CONTACTS)) {
            contacts.add(suggestion.getContact());
        }
        return emails(contacts);
    }

    /**
     * Inserts a raw contact under the given contact id and account type, then its structured name
     * row with the display name in DATA1 and the given and family names in DATA2 and DATA3;
     * returns the id parsed from the insert URI.
     */
    private long rawContact(long contactId, String accountType, String givenName, String familyName) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        long id = ContentUris.parseId(
                context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));
        data(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, givenName + " " + familyName, givenName, familyName);
        return id;
    }

    private void data(long rawContactId, String mimeType, String data1, Object data2, String data3) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, data1);
        // DATA2 is put as text, so a phone type int becomes its decimal string, and null stays
        // null.
        values.put(ContactsContract.Data.DATA2, data2 == null ? null : String.valueOf(data2));
        values.put(ContactsContract.Data.DATA3, data3);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private static Set<String> emails(List<Contact> contacts) {
        Set<String> emails = new HashSet<>();
        for (Contact contact : contacts) {
            emails.add(contact.getEmail());
        }
        // Fails when two contacts share an email, two null emails included, because the set would
        // otherwise fold the duplicate away.
        assertEquals("one contact per email", contacts.size(), emails.size());
        return emails;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
