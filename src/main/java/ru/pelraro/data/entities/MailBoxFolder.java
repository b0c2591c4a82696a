package ru.pelraro.data.entities;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.logic.content.MetaThreadCategory;

/**
 * A mail folder of an account; _id is the server's folder id, which mail_message.mFolder holds.
 */
@DatabaseTable(tableName = "folder")
public class MailBoxFolder implements Serializable {
    private static final long serialVersionUID = 4215573207313926470L;

    /**
     * The root of the account-scoped URIs that UriMapper builds and matches ("account/*").
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/account");
    /**
     * The server ids of the standard folders.
     */
    public static final long INBOX = 0L;
    public static final long SPAM = 950L;
    public static final long SENT = 500000L;
    public static final long DRAFTS = 500001L;
    public static final long TRASH = 500002L;
    /**
     * The mail waiting to be sent.
     */
    public static final long OUTBOX = 500003L;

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
    @DatabaseField(columnName = "messages_count")
    private int messagesCount;
    @DatabaseField(columnName = "unread_messages_count")
    private int unreadMessagesCount;

    MailBoxFolder() {
    }

    public MailBoxFolder(String name, long parentId) {
        this.name = name;
        this.parentId = parentId;
    }

    /**
     * A folder of the account as the server lists it, with its message counters.
     */
    public MailBoxFolder(String account, long folderId, String name, int messagesCount, int unreadMessagesCount) {
        this.account = account;
        this.folderId = folderId;
        this.name = name;
        this.messagesCount = messagesCount;
        this.unreadMessagesCount = unreadMessagesCount;
    }

    public String getName() {
        return name;
    }

    /**
     * When the server last changed the folder's messages, as the app knows it.
     */
    public long getServerLastModified() {
        return messagesLastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAccountName(String account) {
        this.account = account;
    }

    /**
     * The server's folder id.
     */
    public long getId() {
        return folderId;
    }

    public int getMessagesCount() {
        return messagesCount;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public void setUnreadMessagesCount(int unreadMessagesCount) {
        this.unreadMessagesCount = unreadMessagesCount;
    }

    /**
     * Whether the id is a meta-thread folder's (one that a MetaThreadCategory owns).
     */
    public static boolean isMetaFolder(long folderId) {
        return MetaThreadCategory.from(folderId) != null;
    }

    /**
     * Whether the folder is one the app makes up from others' messages, as the meta-thread folders
     * are.
     */
    public static boolean isVirtual(long folderId) {
        return isMetaFolder(folderId);
    }

    public static boolean isOutbox(long folderId) {
        return folderId == OUTBOX;
    }

    /**
     * The folder as analytics names it: the standard folders by kind, a meta-thread folder as
     * "MetaThread", any other as "User".
     */
    public static String getStatisticName(Long folderId) {
        if (folderId == null) {
            return null;
        } else if (folderId == INBOX) {
            return "Inbox";
        } else if (folderId == SPAM) {
            return "Spam";
        } else if (folderId == SENT) {
            return "Sent";
        } else if (folderId == DRAFTS) {
            return "Drafts";
        } else if (folderId == TRASH) {
            return "Trash";
        }
        return isMetaFolder(folderId) ? "MetaThread" : "User";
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
