package ru.pelraro.data.entities;

import android.net.Uri;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail filter of an account: mail from its senders (its conditions) goes to a folder, read or
 * not. The id is the server's filter id.
 */
@DatabaseTable(tableName = "filters_table")
public class Filter {
    /**
     * The root of the account-scoped URIs that UriMapper builds and matches ("account/*").
     */
    public static final Uri CONTENT_URI = MailBoxFolder.CONTENT_URI;

    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private String account;
    @DatabaseField(columnName = "folder")
    private long folderId;
    @DatabaseField(columnName = "mark_as_read")
    private boolean markAsRead;
    @DatabaseField(columnName = "apply_to_inbox")
    private boolean applyToInbox;
    @ForeignCollectionField(eager = true)
    private ForeignCollection<FilterCondition> conditions;

    Filter() {
    }

    public Filter(long id, String account, long folderId, boolean markAsRead, boolean applyToInbox) {
        this.id = id;
        this.account = account;
        this.folderId = folderId;
        this.markAsRead = markAsRead;
        this.applyToInbox = applyToInbox;
    }

    public long getId() {
        return id;
    }

    public String getAccount() {
        return account;
    }

    public long getFolderId() {
        return folderId;
    }

    public boolean isMarkAsRead() {
        return markAsRead;
    }

    public boolean isApplyToInbox() {
        return applyToInbox;
    }

    /**
     * The senders of the conditions; empty for a filter not read from the table.
     */
    public List<String> getFromEmails() {
        List<String> emails = new ArrayList<>();
        if (conditions != null) {
            for (FilterCondition condition : conditions) {
                emails.add(condition.getEmail());
            }
        }
        return emails;
    }
}
