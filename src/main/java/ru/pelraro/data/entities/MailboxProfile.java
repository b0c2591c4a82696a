package ru.pelraro.data.entities;

import android.accounts.Account;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;

/**
 * A signed-in mailbox; _id is its login. Screens keep it in their saved state.
 */
@DatabaseTable(tableName = "accounts")
public class MailboxProfile implements Serializable {
    private static final long serialVersionUID = 4690187536912045218L;
    @DatabaseField(id = true, columnName = "_id")
    private String login;
    @DatabaseField
    private String type;

    MailboxProfile() {
    }

    public MailboxProfile(String login) {
        this.login = login;
    }

    public MailboxProfile(String login, String type) {
        this.login = login;
        this.type = type;
    }

    public String getLogin() {
        return login;
    }

    /**
     * How the account signed in, as its "type" user data says; DEFAULT when it says nothing.
     */
    public Authenticator.Type getType() {
        return type == null ? Authenticator.Type.DEFAULT : Authenticator.Type.valueOf(type);
    }

    /**
     * Whether the profile's account is on the phone.
     */
    public boolean isValid(AccountManagerWrapper accountManager) {
        for (Account account : accountManager.getAccountsByType("park.exchange.client.app")) {
            if (account.name.equals(login)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the account is flagged deleted: its "account_deleted" user data is "true".
     */
    public static boolean isAccountDeleted(AccountManagerWrapper accountManager, String login) {
        return Boolean.parseBoolean(accountManager.getUserData(
                new Account(login, "park.exchange.client.app"), "account_deleted"));
    }

    /**
     * Whether the account must sign in again: its "key_unauthorized" user data is "value_unauthorized".
     */
    public static boolean isUnauthorized(String login, AccountManagerWrapper accountManager) {
        return "value_unauthorized".equals(accountManager.getUserData(
                new Account(login, "park.exchange.client.app"), "key_unauthorized"));
    }
}
