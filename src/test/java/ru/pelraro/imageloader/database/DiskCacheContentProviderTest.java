/*
 * Takes one row of DiskCacheContentProvider through each resolver operation: insert, update,
 * filtered query, opening the file named in its _data column, and delete. A second insert with the
 * same values adds a separate row, which is still there after the first one is deleted.
 */
package ru.pelraro.imageloader.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void rowIsInsertedQueriedUpdatedOpenedAndDeleted() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A single byte, 42, lets the open check below recognise this file's content.
            out.write(42);
        }
        ContentValues values = new ContentValues();
        values.put("url", "http://host/a.png");
        values.put("_data", image.getPath());
        Uri row = resolver.insert(DiskCacheContentProvider.contentUri, values);
        resolver.insert(DiskCacheContentProvider.contentUri, values);

        values.put("url", "http://host/b.png");
        // An update through the row URI changes exactly that row.
        assertEquals(1, resolver.update(row, values, null, null));
        try (Cursor c = resolver.query(row, new String[]{"url"}, "url LIKE ?", new String[]{"%b.png"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("http://host/b.png", c.getString(0));
        }
        // Opening the row URI reads the file at the row's _data path.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(row, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals(42, in.read());
        }

        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor c = resolver.query(DiskCacheContentProvider.contentUri, null, null, null, null)) {
            // Only the row from the second insert remains.
            assertEquals(1, c.getCount());
        }
    }
}
