/*
 * ORMLite mapping of the notification table, where each row names a message by its id and account,
 * along with its thread.
 */
package ru.pelraro.util.push;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A new-mail notification that is shown, kept until it is dismissed.
 */
@DatabaseTable(tableName = "notification")
public class NewMailPush {
    /**
     * This is the primary key, so the table holds at most one row per message id.
     */
    @DatabaseField(id = true, columnName = "_id")
    private String messageId;
    @DatabaseField
    private String account;
    @DatabaseField(columnName = "thread_id")
    private String threadId;
    @DatabaseField(columnName = "thread_has_multiple_messages")
    private boolean threadHasMultipleMessages;

    public String getMessageId() {
        return messageId;
    }

    public String getAccount() {
        return account;
    }
}
