/*
 * Reads the platform contacts provider and merges its per-field Data rows into one Contact per raw
 * contact. It serves four uses: a full address-book load, name-filtered suggestions, email-prefix
 * suggestions and exact email matching. Each entry point first builds a selection of raw contact
 * IDs with a small query against raw contacts, the aggregate filter URI or email Data rows. It
 * then queries ContactsContract.Data for those IDs with a five-column projection and passes the
 * cursor to getContacts, which dispatches each row on its MIME type through setValue. Every helper
 * that receives a cursor closes it, so a cursor must not be used after it is handed on.
 */
package ru.pelraro.data.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.pelraro.logic.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.logic.addressbook.ContactSuggestion;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SystemContactsProviderHelper")
public class SystemContactsProviderHelper {
    private static final Log LOG = Log.getLog(SystemContactsProviderHelper.class);

    /**
     * Indexes into the five-column projection used by every full Data query here (RAW_CONTACT_ID,
     * MIMETYPE, DATA1, DATA2, DATA3), so COLUMN_ID reads the raw contact ID and reordering a
     * projection would shift every reader below.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_MIMETYPE = 1;
    public static final int COLUMN_DATA1 = 2;
    public static final int COLUMN_DATA2 = 3;
    public static final int COLUMN_DATA3 = 4;

    /**
     * Aliases that follow the platform's layout for each data kind: for email, DATA1 is the
     * address and DATA2 the type code.
     */
    public static final int COLUMN_EMAIL_ADDRESS = COLUMN_DATA1;
    public static final int COLUMN_EMAIL_TYPE = COLUMN_DATA2;

    /**
     * For structured names DATA2 holds the given name, DATA3 the family name and DATA1 the display
     * name; for nicknames DATA1 holds the nickname.
     */
    public static final int COLUMN_GIVEN_NAME = COLUMN_DATA2;
    public static final int COLUMN_FAMILY_NAME = COLUMN_DATA3;
    public static final int COLUMN_FULL_NAME = COLUMN_DATA1;
    public static final int COLUMN_NICK_NAME = COLUMN_DATA1;

    /**
     * For phones DATA1 is the number and DATA2 the type code.
     */
    public static final int COLUMN_PHONE_NUMBER = COLUMN_DATA1;
    public static final int COLUMN_PHONE_TYPE = COLUMN_DATA2;

    /**
     * Loads every raw contact that has a name, email, phone or nickname row; with
     * withMailRuAccounts false, raw contacts matching rejectMailRuAccountsCondition are left out
     * of the ID list first. A null cursor from the resolver yields an empty list rather than null,
     * and when leaveEmptyEmailContacts is false, contacts without an email are dropped.
     */
    public static List<Contact> getSystemContacts(Context context, boolean withMailRuAccounts,
                                                  final boolean leaveEmptyEmailContacts) {
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3}, getWhereString(context, withMailRuAccounts), null, null);
        if (c != null) {
            return getContacts(c, leaveEmptyEmailContacts);
        } else {
            return new ArrayList<Contact>();
        }
    }

    /**
     * Used by the suggestion and matching paths, so those always drop contacts without an email.
     */
    private static java.util.List<Contact> getContacts(Cursor c) {
        return getContacts(c, false);
    }

    /**
     * Groups Data rows by raw contact ID: the first row for an ID creates the Contact and later
     * rows fill it in, so a raw contact with a name row, two phone rows and an email row becomes
     * one Contact with two phones. Single-valued fields keep whichever row is read last, and the
     * returned order follows HashMap iteration rather than cursor order.
     */
    private static java.util.List<Contact> getContacts(Cursor c, final boolean leaveEmptyEmailContacts) {
        Map<Long, Contact> map = new HashMap<Long, Contact>();
        try {
            while (c.moveToNext()) {
                Long id = c.getLong(COLUMN_ID);
                Contact contact = map.get(id);
                if (contact != null) {
                    setValue(contact, c);
                } else {
                    contact = new Contact();
                    map.put(id, contact);
                    setValue(contact, c);
                }
            }
        } finally {
            // Closes the cursor even if reading a row throws, so callers never close it
            // themselves.
            c.close();
        }
        // Both branches return a new ArrayList; removeEmptyEmails removes through the map's values
        // view, which also removes those entries from the map.
        return leaveEmptyEmailContacts ? new ArrayList<Contact>(map.values()) : removeEmptyEmails(map.values());
    }

    /**
     * Removes in place every contact whose email is null or empty, so the passed collection must
     * support Iterator.remove; the result is a new list of what remains.
     */
    static List<Contact> removeEmptyEmails(Collection<Contact> contacts) {
        Iterator<Contact> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (TextUtils.isEmpty(contact.getEmail())) {
                iterator.remove();
            }
        }
        return new ArrayList<Contact>(contacts);
    }

    /**
     * Builds the selection for getSystemContacts by listing matching raw contact IDs and then
     * appending the MIME-type filter. Example: raw contacts 3 and 8 give "raw_contact_id IN ( 3,8)
     * AND mimetype IN (...)", naming the four kinds setValue handles.
     */
    private static String getWhereString(Context context, boolean withMailRuAccounts) {
        LOG.d("getWhereString start");
        Cursor cursor = null;
        LOG.d("getWhereString query 1 end");
        String select = null;
        // A null selection queries all raw contacts, so the account condition applies only when
        // those accounts are excluded.
        if (!withMailRuAccounts) {
            select = rejectMailRuAccountsCondition();
        }
        StringBuilder where = new StringBuilder().append(ContactsContract.Data.RAW_CONTACT_ID).append(" IN ( ");
        try {
            cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{
                            ContactsContract.RawContacts._ID,
                    }, select, null, null);
            // If the query returns null or no rows, the ID list stays empty;
            // appendMimeTypeSelection then cuts the space after the opening parenthesis, leaving
            // an empty IN list that SQLite treats as matching no rows.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    where.append(String.valueOf(cursor.getLong(0))).append(",");
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Must run after the loop, because it replaces the last character, normally the trailing
        // comma, before closing the list.
        appendMimeTypeSelection(where);
        LOG.d("getWhereString end");
        return where.toString();
    }

    /**
     * Dispatches one Data row to the setter for its MIME type; rows of any other kind are ignored,
     * though every selection built here already limits rows to these four kinds.
     */
    private static void setValue(Contact contact, Cursor c) {
        String mimeType = c.getString(COLUMN_MIMETYPE);
        switch (mimeType) {
            case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                setPhone(contact, c);
                break;
            case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                setEmail(contact, c);
                break;
            case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                setName(contact, c);
                break;
            case CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                setNick(contact, c);
                break;
        }
    }

    private static void setNick(Contact contact, Cursor c) {
        contact.setNick(c.getString(COLUMN_NICK_NAME));
    }

    /**
     * A later structured-name row for the same raw contact overwrites both parts, with null where
     * that row's column is null.
     */
    private static void setName(Contact contact, Cursor c) {
        contact.setName(c.getString(COLUMN_GIVEN_NAME));
        contact.setLastName(c.getString(COLUMN_FAMILY_NAME));
    }

    /**
     * Only one address is kept per contact; with several email rows, the last one read wins.
     */
    private static void setEmail(Contact contact, final Cursor c) {
        contact.setEmail(c.getString(COLUMN_EMAIL_ADDRESS));
    }

    /**
     * Phones accumulate instead of overwriting, and rows with a null or empty number are skipped.
     */
    private static void setPhone(Contact result, final Cursor c) {
        String number = c.getString(COLUMN_PHONE_NUMBER);
        if (!TextUtils.isEmpty(number)) {
            result.getPhones().add(new Phone(result, c.getInt(COLUMN_PHONE_TYPE), number));
        }
    }

    /**
     * Turns a cursor of aggregate contact IDs into, for example, "contact_id IN ( 4,7) AND
     * (account condition)" and closes the cursor. The length check always passes because of the
     * prefix, so with no IDs the cut removes the space instead of a comma and the list is empty.
     */
    private static String buildWhereContactIdString(Cursor cursorContactIds) {
        StringBuilder whereContactIdString = new StringBuilder().append(ContactsContract.Data.CONTACT_ID).append(" IN ( ");
        try {
            while (cursorContactIds.moveToNext()) {
                whereContactIdString.append(String.valueOf(cursorContactIds.getLong(0))).append(",");
            }
        } finally {
            cursorContactIds.close();
        }
        if (whereContactIdString.length() > 1) {
            whereContactIdString.setLength(whereContactIdString.length() - 1);
        }
        whereContactIdString.append(") AND " + rejectMailRuAccountsCondition());
        return whereContactIdString.toString();
    }

    /**
     * Same ID-list pattern for raw contact IDs, finished by appendMimeTypeSelection. It reads
     * column 0, so that column must hold the raw contact ID, and it closes the cursor, so any
     * count must be read before calling it.
     */
    private static String buildWhereRawContactIdString(Cursor cursorContactIds) {
        StringBuilder whereContactIdString = new StringBuilder().append(ContactsContract.Data.RAW_CONTACT_ID).append(" IN ( ");
        try {
            while (cursorContactIds.moveToNext()) {
                whereContactIdString.append(String.valueOf(cursorContactIds.getLong(0))).append(",");
            }
        } finally {
            cursorContactIds.close();
        }
        appendMimeTypeSelection(whereContactIdString);
        return whereContactIdString.toString();
    }

    /**
     * Expects a builder ending in "IN ( " followed by IDs that each end with a comma; it drops the
     * last character and closes the list before adding the filter for structured name, email,
     * phone and nickname rows.
     */
    private static void appendMimeTypeSelection(StringBuilder stringBuilder) {
        if (stringBuilder.length() > 1) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        stringBuilder.append(") AND ").append(ContactsContract.Data.MIMETYPE).append(" IN ('").
                append(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).append("','").
                append(CommonDataKinds.Email.CONTENT_ITEM_TYPE).append("','").
                append(CommonDataKinds.Phone.CONTENT_ITEM_TYPE).append("','").
                append(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE).append("')");
    }

    /**
     * Two-step lookup for getSuggestions: the contacts filter URI with the encoded search text and
     * LIMIT_PARAM_KEY returns up to limit aggregate contact IDs, which are then mapped to their
     * raw contact IDs while excluding the rejected account type. One aggregate can hold several
     * raw contacts, so the returned cursor may have more than limit rows, and the caller owns it.
     */
    private static Cursor getRawContactsId(final ContentResolver resolver, String contains, int limit) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                Uri.encode(contains)).buildUpon().appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY,
                String.valueOf(limit)).build();
        String[] projectionId = new String[]{
                ContactsContract.Contacts._ID,
        };
        Cursor cursorContactId = resolver.query(uri, projectionId, null, null, null);
        // Counted here because buildWhereContactIdString closes this cursor.
        LOG.d("\u0441ursorContactId.getCount =" + cursorContactId.getCount());
        return resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{
                        ContactsContract.RawContacts._ID,
                },
                buildWhereContactIdString(cursorContactId), null, null);
    }

    /**
     * Suggests contacts whose aggregate matches contains; each raw contact becomes its own Contact
     * and those without an email are dropped, so the list can hold more or fewer than limit
     * entries.
     */
    public static List<Contact> getSuggestions(Context context, final String contains, final int limit) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor rawContactsId = getRawContactsId(resolver, contains, limit);
        // Logged before the next query because buildWhereRawContactIdString closes this cursor.
        LOG.d("getRawContactsId count =" + rawContactsId.getCount());
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3}, buildWhereRawContactIdString(rawContactsId), null, null);
        return getContacts(cursor);
    }

    /**
     * Finds email rows matching any of the LIKE patterns and keeps at most limit of them, highest
     * raw contact ID first, by appending LIMIT to the sort order. The patterns are bound as given,
     * so any wildcard must already be in them. Example: with limit 5, a raw contact with two
     * matching emails uses two of the five rows.
     */
    private static String getWhereStringFromRawContacts(ContentResolver resolver, String[] requestVariants, int limit) {
        String[] projection = {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
        };
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, getWhereString(requestVariants),
                requestVariants,
                ContactsContract.Data.RAW_CONTACT_ID + " DESC LIMIT " + String.valueOf(limit));
        LOG.d("getEmailStartWithSuggestions email match count =" + cursor.getCount());
        return buildWhereRawContactIdString(cursor);
    }

    /**
     * Exact-match counterpart: email rows whose address equals one of requestVariants, with no
     * limit and no account condition, turned into a raw-contact selection.
     */
    private static String getWhereInStringFromRawContacts(ContentResolver resolver, String[] requestVariants) {
        String[] projection = {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
        };
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, getWhereInString(requestVariants),
                requestVariants,
                ContactsContract.Data.RAW_CONTACT_ID);
        LOG.d("getEmailStartWithSuggestions email match count =" + cursor.getCount());
        return buildWhereRawContactIdString(cursor);
    }

    /**
     * The first query picks raw contacts by matching email, the second fetches all their name,
     * email, phone and nickname rows, and each resulting Contact is wrapped with the given
     * suggestion type. For a positive limit the first query caps email rows at limit, so there are
     * never more than limit suggestions.
     */
    public static List<ContactSuggestion> getEmailStartWithSuggestions(Context context, String[] emailPrefixes,
                                                                        final int limit,
                                                                        AddressbookAutoCompleteAdapter.SuggestionType type) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
        };
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection,
                getWhereStringFromRawContacts(resolver, emailPrefixes, limit), null,
                null);
        List<Contact> suggestions = getContacts(cursor);
        List<ContactSuggestion> result = new ArrayList<>();
        for (Contact suggestion : suggestions) {
            result.add(new ContactSuggestion(suggestion, type));
        }
        return result;
    }

    /**
     * Returns the contacts that own any of the exact addresses in emails, one per raw contact,
     * dropping any left without an email; the result is copied into a new list.
     */
    public static List<Contact> matchEmails(Context context, String[] emails) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
        };
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                projection,
                getWhereInStringFromRawContacts(resolver, emails),
                null,
                null
        );
        return new ArrayList<>(getContacts(cursor));
    }

    /**
     * Builds "mimetype ='<email type>' AND (account condition) AND ( data1 LIKE ?  OR data1 LIKE ?
     * )" with one placeholder per variant, so the selection arguments must be this same array in
     * the same order.
     */
    private static String getWhereString(String[] requestVariants) {
        StringBuilder b = new StringBuilder().
                append(ContactsContract.Data.MIMETYPE).
                append(" ='").
                append(CommonDataKinds.Email.CONTENT_ITEM_TYPE).
                append("' AND " + rejectMailRuAccountsCondition() + " AND ( ");
        for (int i = 0; i < requestVariants.length; i++) {
            b.append(ContactsContract.Data.DATA1).
                    append(" LIKE ? ");
            // Places OR only between conditions, never after the last one.
            final boolean isNotTheLastCondition = i != requestVariants.length - 1;
            if (isNotTheLastCondition) {
                b.append(" OR ");
            }
        }
        b.append(")");
        return b.toString();
    }

    /**
     * Builds an IN list with one placeholder per address; for example, two addresses give "data1
     * IN (  ?, ? )", bound to the same array passed as selection arguments.
     */
    private static String getWhereInString(String[] requestVariants) {
        StringBuilder b = new StringBuilder().
                append(ContactsContract.Data.MIMETYPE).
                append(" ='").
                append(CommonDataKinds.Email.CONTENT_ITEM_TYPE).
                append("' AND ").
                append(ContactsContract.Data.DATA1).
                append(" IN ( ");
        for (int i = 0; i < requestVariants.length; i++) {
            b.append(" ?");
            final boolean isNotTheLastCondition = i != requestVariants.length - 1;
            if (isNotTheLastCondition) {
                b.append(",");
            }
        }
        b.append(" )");
        return b.toString();
    }

    /**
     * Keeps rows with no account type or with any account type other than the quoted literal; the
     * IS NULL branch is needed because in SQL a != comparison with NULL is never true.
     */
    private static String rejectMailRuAccountsCondition() {
        return "(" + ContactsContract.RawContacts.ACCOUNT_TYPE
                + " IS NULL OR " + ContactsContract.RawContacts.ACCOUNT_TYPE
                + " != '" + "park.exchange.client.app" + "')";
    }
}
