package ru.pelraro.auth;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import java.util.regex.Pattern;

import ru.pelraro.MailApplication;
import ru.pelraro.data.entities.MailboxProfile;

/**
 * The app's accounts: how an account was created, and the account types it accepts.
 */
public class Authenticator {

    public static AccountManagerWrapper getAccountManagerWrapper(Context context) {
        return MailApplication.from(context).getAccountManagerWrapper();
    }

    /**
     * An account the app can't use: a login without "@" (such rows migration 109 to 110 deletes),
     * or an account flagged deleted.
     */
    public static boolean isAccountInvalid(AccountManagerWrapper accountManager, Account account) {
        return !account.name.contains("@") || MailboxProfile.isAccountDeleted(accountManager, account.name);
    }

    /**
     * How an account signed in; stored in the account's "type" user data and the accounts table.
     */
    public enum Type {
        DEFAULT,
        SMS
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

    /**
     * Writes the options of an account manager request.
     */
    public static class OptionsBuilder {
        private final Bundle options;

        public OptionsBuilder(Bundle options) {
            this.options = options;
        }

        /**
         * The pattern a login must match on the sign-in screen.
         */
        public OptionsBuilder setAccountPattern(Pattern pattern) {
            options.putString("account_pattern", pattern.pattern());
            return this;
        }
    }

    /**
     * The address pattern logins and recipients are checked against.
     */
    public static final class Patterns {
        public static final Pattern EMAIL_ADDRESS = android.util.Patterns.EMAIL_ADDRESS;
    }

    /**
     * Whether a text is one well-formed address.
     */
    public static final class EmailValidator {
        public static boolean isValid(String email) {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }
}
