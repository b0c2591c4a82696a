package ru.pelraro.data.entities;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.pelraro.data.dao.MailContentProvider;

/**
 * A mail folder of an account; _id is the server's folder id, which mail_message.mFolder holds.
 */
@DatabaseTable(tableName = "folder")
public class MailBoxFolder {
    /**
     * The root of the account-scoped URIs that UriMapper builds and matches ("account/*").
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/account");

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "_id")
    private long folderId;
    @DatabaseField
    private String account;
    @DatabaseField
    private String name;
    @DatabaseField(columnName = "parent")
    private long parentId;
    @DatabaseField(columnName = "threads_count")
    private int threadsCount;
    @DatabaseField(columnName = "unread_threads_count")
    private int unreadThreadsCount;
    @DatabaseField(columnName = "messages_last_modified")
    private long messagesLastModified;
    @DatabaseField(columnName = "threads_last_modified")
    private long threadsLastModified;

    MailBoxFolder() {
    }

    public MailBoxFolder(String name, long parentId) {
        this.name = name;
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    /**
     * The name of the folder with this server id in the local table; null when there is none.
     */
    @Nullable
    public static String getName(Context context, long folderId) {
        try {
            MailBoxFolder folder = MailContentProvider.getFoldersDao(context).queryBuilder()
                    .where().eq("_id", folderId).queryForFirst();
            return folder == null ? null : folder.getName();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
