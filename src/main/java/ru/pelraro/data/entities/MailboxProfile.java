package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A signed-in mailbox; _id is its login.
 */
@DatabaseTable(tableName = "accounts")
public class MailboxProfile {
    @DatabaseField(id = true, columnName = "_id")
    private String login;
    @DatabaseField
    private String type;

    MailboxProfile() {
    }

    public MailboxProfile(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }
}
