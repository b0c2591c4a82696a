/*
 * Exercises MailContentProvider and UriMapper through Robolectric's content resolver. The tests
 * cover a folder written and read back through the DAO, the MIME types given for per-account URIs,
 * and an insert and query through a URI that UriMapper builds. Each MIME type is UriMapper's
 * CONTENT_TYPE or CONTENT_ITEM_TYPE prefix followed by a table name.
 */
package ru.pelraro.data.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.data.entities.MailBoxFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class MailContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void daoWritesAndReadsBackAFolder() throws Exception {
        // The DAO is fetched twice, and the row created through the first is read through the
        // second.
        MailContentProvider.getFoldersDao(RuntimeEnvironment.getApplication()).create(new MailBoxFolder("Work", -1L));
        assertEquals("Work", MailContentProvider.getFoldersDao(RuntimeEnvironment.getApplication())
                .queryForAll().get(0).getName());
    }

    @Test
    public void getTypeAnswersForItsUrisAndThrowsForOthers() {
        // A folder path yields a list type for folders, folder/<id> a list type for mail messages,
        // and both mail/<id> and mail/<id>/body yield single-item types.
        String base = "content://" + MailContentProvider.AUTHORITY + "/a@b.ru/";
        assertEquals(UriMapper.CONTENT_TYPE + "folder", resolver.getType(Uri.parse(base + "folder")));
        assertEquals(UriMapper.CONTENT_TYPE + "mail_message", resolver.getType(Uri.parse(base + "folder/5")));
        assertEquals(UriMapper.CONTENT_ITEM_TYPE + "mail_message", resolver.getType(Uri.parse(base + "mail/m1")));
        assertEquals(UriMapper.CONTENT_ITEM_TYPE + "mail_message_content", resolver.getType(Uri.parse(base + "mail/m1/body")));
        MailContentProvider provider = new MailContentProvider();
        // Called directly on a new provider instance, the attachments path has no type here and
        // throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> provider.getType(Uri.parse(base + "mail/m1/attachments")));
    }

    @Test
    public void uriMapperBuildsAccountUrisThatTheProviderServes() {
        Uri folders = UriMapper.getFolderContentUri("a@b.ru");
        // In this URI the account email sits between an account segment and the folder segment.
        assertEquals("content://park.exchange.client.app.content/account/a@b.ru/folder", folders.toString());
        UriMapper mapper = new UriMapper();
        assertEquals(UriMapper.CONTENT_TYPE + "mail_message", mapper.getContentType(UriMapper.getFolderItemUri("a@b.ru", "5")));
        assertEquals(UriMapper.CONTENT_TYPE + "filters_table", mapper.getContentType(UriMapper.getFilterContentUri("a@b.ru")));
        // For the attachments path UriMapper returns the bare CONTENT_TYPE prefix with no table
        // name.
        assertEquals(UriMapper.CONTENT_TYPE, mapper.getContentType(Uri.parse("content://park.exchange.client.app.content/account/a@b.ru/mail/7/attachments")));
        // A session path under MailBoxFolder.CONTENT_URI has no mapping, so it throws.
        assertThrows(IllegalArgumentException.class, () -> mapper.getContentType(Uri.withAppendedPath(MailBoxFolder.CONTENT_URI, "a@b.ru/session")));

        ContentValues values = new ContentValues();
        values.put("name", "Inbox");
        values.put("account", "a@b.ru");
        // Inserts through the resolver at the UriMapper URI and reads the row back with a
        // selection on the account column.
        resolver.insert(folders, values);
        try (Cursor c = resolver.query(folders, new String[]{"name"}, "account = ?", new String[]{"a@b.ru"}, null)) {
            c.moveToFirst();
            assertEquals("Inbox", c.getString(0));
        }
    }
}
