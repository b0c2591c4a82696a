/*
 * Exposes the "image_parameters" table of images_cache.db through a content provider. A URI
 * matches code 1 for the whole table or code 2 for a single row whose id is the last path segment.
 * For row URIs, query, update and delete put an id condition in front of the caller's selection.
 * Insert accepts only the table URI and returns a row URI built from contentUri. Every successful
 * change notifies observers, so cursors returned by query are told to refresh.
 */
package ru.pelraro.imageloader.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ArrayUtils;

@LogConfig(logLevel = Level.D, logTag = "DiskCacheContentProvider")
public class DiskCacheContentProvider extends ContentProvider {
	private static final Log log = Log.getLog(DiskCacheContentProvider.class);
	public static final Uri contentUri = Uri.parse("content://park.exchange.client.app.images.cache/image_parameters");

	/**
	 * Static and filled once by the static block below, so all provider instances share the same
	 * matcher.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	// 1 matches the whole table, 2 a single row; paths are registered with and without a leading slash
	static {
		uriMatcher.addURI("park.exchange.client.app.images.cache", "/image_parameters/*", 2);
		uriMatcher.addURI("park.exchange.client.app.images.cache", "/image_parameters", 1);
		uriMatcher.addURI("park.exchange.client.app.images.cache", "image_parameters/*", 2);
		uriMatcher.addURI("park.exchange.client.app.images.cache", "image_parameters", 1);
	}

	private ImagesCacheOpenHelper dbHelper;

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// openFileHelper queries this URI for its "_data" column and opens the file path stored
		// there.
		return openFileHelper(uri, mode);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ImagesCacheOpenHelper(getContext(), "images_cache.db");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (uriMatcher.match(uri)) {
			case 1:
				break;
			case 2:
				// Example: for .../image_parameters/7 with selection "w > ?" and args {"100"},
				// this gives "_id= ? AND (w > ?)" with args {"7","100"}. The id must come first to
				// line up with the first placeholder.
				selection = "_id= ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
				selectionArgs = ArrayUtils.concat(new String[]{getLastSegment(uri)}, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		Cursor cursor = dbHelper.getReadableDatabase().query("image_parameters",
				projection,
				selection,
				selectionArgs,
				null,
				null,
				sortOrder);
		// Registering the request URI ties this cursor to the notifyChange calls in insert, update
		// and delete.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowId = dbHelper.getWritableDatabase().insert("image_parameters", null, values);
		log.d("insert row id =" + rowId);
		// SQLiteDatabase.insert returns -1 on failure. In that case nothing is notified and the
		// caller gets null instead of a row URI.
		if (rowId > 0) {
			Uri uriRow = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(uriRow, null);
			return uriRow;
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
			case 1:
				break;
			case 2:
				selection = "_id= ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
				selectionArgs = ArrayUtils.concat(new String[]{getLastSegment(uri)}, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		int affectedRows = dbHelper.getWritableDatabase().delete("image_parameters",
				selection, selectionArgs);
		if (affectedRows > 0) {
			// Observers are notified only when at least one row was actually deleted, and the
			// request URI is passed as given.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return affectedRows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
			case 1:
				break;
			case 2:
				selection = "_id= ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
				selectionArgs = ArrayUtils.concat(new String[]{getLastSegment(uri)}, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		int affectedRows = dbHelper.getWritableDatabase().update("image_parameters", values, selection, selectionArgs);
		if (affectedRows > 0) {
			// Notifies with the request URI only when rows changed, as delete does.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return affectedRows;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1:
				// The dir type is used for the table URI and the item type for a single-row URI,
				// following the Android cursor MIME convention.
				return "vnd.android.cursor.dir/vnd.park.exchange.client.app.images.cache.image_parameters";
			case 2:
				return "vnd.android.cursor.item/vnd.park.exchange.client.app.images.cache.image_parameters";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	String getLastSegment(Uri uri) {
		return uri.getLastPathSegment();
	}
}
