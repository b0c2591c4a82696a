/*
 * Stores the summary of a thread as it shows in one folder's list: sender, recipients, subject,
 * snippet, flags and counts. The unique pair of folder_id and mail_thread keeps a second row for
 * the same thread and folder out of the table.
 */
package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.field.DataType;

/**
 * How a thread shows in one folder: one row per thread and folder.
 */
@DatabaseTable(tableName = "mail_thread_representation")
public class MailThreadRepresentation {
    /**
     * Here _id is the generated local key, unlike the tables where _id holds a server id.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "blind_copy")
    private String blindCopy;

    @DatabaseField()
    private String copy;

    @DatabaseField()
    private String date;

    @DatabaseField(columnName = "length_flagged")
    private int lengthFlagged;

    @DatabaseField(columnName = "folder_id", uniqueCombo = true)
    private long folderId;

    @DatabaseField()
    private String from;

    @DatabaseField(columnName = "has_attach")
    private boolean hasAttach;

    @DatabaseField(columnName = "is_forward")
    private boolean isForward;

    @DatabaseField(columnName = "is_reply")
    private boolean isReply;

    @DatabaseField()
    private String last;

    @DatabaseField()
    private int changes;

    /**
     * Kept as raw bytes in a blob column; ORMLite stores and returns the array without reading it.
     */
    @DatabaseField(columnName = "changes_payload", dataType = DataType.BYTE_ARRAY)
    private byte[] changesPayload;

    @DatabaseField(columnName = "mail_thread", uniqueCombo = true)
    private int mailThread;

    @DatabaseField(columnName = "messages_count")
    private int messagesCount;

    @DatabaseField()
    private String snippet;

    @DatabaseField()
    private String subject;

    @DatabaseField()
    private String to;

    @DatabaseField(columnName = "length_unread")
    private int lengthUnread;
}
