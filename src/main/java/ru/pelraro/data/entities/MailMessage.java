package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A message in a folder's list; its body is the MailMessageContent with the same id.
 */
@DatabaseTable(tableName = "mail_message")
public class MailMessage {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "_id")
    private String messageId;
    @DatabaseField
    private String account;
    @DatabaseField(columnName = "mFolder")
    private long folderId;
    @DatabaseField
    private String snippet;
    @DatabaseField(columnName = "mail_thread_id")
    private String mailThreadId;
    @DatabaseField(columnName = "from")
    private String from;
    @DatabaseField
    private String subject;
    @DatabaseField
    private long date;
    @DatabaseField(columnName = "is_unread")
    private boolean unread;

    MailMessage() {
    }

    /**
     * A message of the account's folder as the server lists it.
     */
    public MailMessage(String account, String messageId, long folderId, String from, String subject,
                       String snippet, long date, boolean unread) {
        this.account = account;
        this.messageId = messageId;
        this.folderId = folderId;
        this.from = from;
        this.subject = subject;
        this.snippet = snippet;
        this.date = date;
        this.unread = unread;
    }

    /**
     * The local row id, which the message's MailMessageContent shares.
     */
    public int getId() {
        return id;
    }

    /**
     * The row of a message listed again keeps its id and so its content.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAccount() {
        return account;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getSnippet() {
        return snippet;
    }

    public long getDate() {
        return date;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
