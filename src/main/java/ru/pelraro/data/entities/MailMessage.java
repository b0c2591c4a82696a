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
}
