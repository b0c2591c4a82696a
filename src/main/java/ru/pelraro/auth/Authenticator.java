package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.MailApplication;

/**
 * The app's accounts: how an account was created, and the account types it accepts.
 */
public class Authenticator {

    public static AccountManagerWrapper getAccountManagerWrapper(Context context) {
        return MailApplication.from(context).getAccountManagerWrapper();
    }

    /**
     * How an account signed in; stored in the account's "type" user data and the accounts table.
     */
    public enum Type {
        DEFAULT
    }

    public enum ValidAccountTypes {
        MAIL_RU("park.exchange.client.app");

        private final String value;

        ValidAccountTypes(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
