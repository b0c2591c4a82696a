/*
 * Subclasses supply the ORMLite helper, which onCreate stores. Query, insert, update and delete
 * each map the URI to a table and run plain SQLite calls on the helper's database. Writes notify
 * the URI they were given, and query's cursor watches that URI, so observers and open cursors hear
 * of changes. getDataBaseHelper reaches the helper of a provider running in this process.
 */
package ru.pelraro.data.dao;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * A content provider over an ORMLite database. A URI reaches the table that its MIME type names
 * last (UriMapper's types end in the table name); the caller's selection picks the rows.
 */
public abstract class OrmContentProvider extends ContentProvider {
    private OrmLiteSqliteOpenHelper helper;

    public abstract OrmLiteSqliteOpenHelper initHelper();

    @Override
    public boolean onCreate() {
        helper = initHelper();
        return true;
    }

    /**
     * The database helper of the provider registered under authority.
     */
    public static OrmLiteSqliteOpenHelper getDataBaseHelper(Context context, String authority) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(authority);
        try {
            // getLocalContentProvider gives null for a provider in another process, so the helper
            // is only reachable in-process. The finally block releases the client even when the
            // cast or lookup fails.
            return ((OrmContentProvider) client.getLocalContentProvider()).helper;
        } finally {
            client.release();
        }
    }

    private String getTable(Uri uri) {
        String type = new UriMapper().getContentType(uri);
        // For example, a type "x.y.mail" gives the table "mail". A type with no dot gives the
        // whole type, because lastIndexOf returns -1 and -1 + 1 is 0.
        return type.substring(type.lastIndexOf('.') + 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Watching the request's URI lets the notifyChange calls in the write methods make this
        // cursor reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = helper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure. Returning null then tells the caller no row
        // was made, and no notification is sent.
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The row's URI is the given URI with the new id appended. For example, ".../mail" with id
        // 42 gives ".../mail/42".
        return Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        // Observers are notified even when zero rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
