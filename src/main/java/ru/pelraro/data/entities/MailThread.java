/*
 * Stores one thread per account as a row of mail_thread; account and _id form a unique pair, so a
 * server thread id can recur only across accounts.
 */
package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A thread of messages, unique per account.
 */
@DatabaseTable(tableName = "mail_thread")
public class MailThread {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(uniqueCombo = true)
    private String account;

    @DatabaseField(columnName = "_id", uniqueCombo = true)
    private String threadId;

    @DatabaseField(columnName = "mail_thread_last_modified")
    private long lastModified;

    @DatabaseField()
    private int length;

    @DatabaseField()
    private String priority;
}
