package android.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

/**
 * A stand-in for the Android contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps raw contacts and their data rows in an in-memory SQLite database and answers
 * Data, RawContacts and Contacts filter queries with real SQL. Data is read through a view joining
 * each row with its raw contact, so selections may name contact_id and account_type. Tests fill it
 * through ContentResolver.insert; there is no aggregation, so each raw contact names its contact_id.
 * A sync adapter deletes its account's raw contacts, and their data, with a selection.
 */
public class SystemContactsStandIn extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int CONTACTS_FILTER = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
                db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id, contact_id,"
                        + " account_type, mimetype, data1, data2, data3"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS_FILTER:
                // Ids of aggregate contacts whose name, nickname or email contains the text; only
                // the _id column is returned, whatever the projection.
                return db.query(true, "view_data", new String[]{"contact_id AS " + ContactsContract.Contacts._ID},
                        "mimetype IN (?,?,?) AND data1 LIKE ?",
                        new String[]{CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                                CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                                CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                "%" + uri.getLastPathSegment() + "%"},
                        null, null, "contact_id", uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY));
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                table = "data";
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(table, null, values));
    }

    /**
     * Closes the in-memory database; tests call it when done.
     */
    @Override
    public void shutdown() {
        helper.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != RAW_CONTACTS) {
            throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
                + selection + ")", selectionArgs);
        return db.delete("raw_contacts", selection, selectionArgs);
    }
}
