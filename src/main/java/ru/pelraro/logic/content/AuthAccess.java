/*
 * Checks that the data manager's current mailbox profile may be used, and throws
 * AuthAccessException when it may not. Three cases fail, checked in order: no profile, a profile
 * that fails its validity check against the account manager, and an account whose user data marks
 * it unauthorized. In the last two cases the exception carries the login, so handlers can act on
 * that account.
 */
package ru.pelraro.logic.content;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.entities.MailboxProfile;

public class AuthAccess extends DataManagerAccess {

    private AccountManagerWrapper authenticator;

    public AuthAccess(Context context, ContentDataManager contentAccessor) {
        super(contentAccessor);
        // The account manager wrapper is fetched once per instance and reused by every check.
        authenticator = Authenticator.getAccountManagerWrapper(context);
    }

    public void checkAuthorization() throws AuthAccessException {
        MailboxProfile profile = getDataManager().getProfile();
        if (profile == null) {
            throw new AuthAccessException("profile is null");
        } else {
            if (!profile.isValid(authenticator)) {
                throw new AuthAccessException("profile invalid: login " + profile.getLogin(), profile.getLogin());
            } else {
                Account account = new Account(profile.getLogin(), "park.exchange.client.app");
                // The constant is compared first, so a missing user data value passes the check
                // without error.
                if ("value_unauthorized".equals(authenticator.getUserData(account, "key_unauthorized"))) {
                    throw new AuthAccessException("profile " + profile.getLogin() + " is unauthorized", profile.getLogin());
                }
            }
        }
    }

    public static class AuthAccessException extends AccessibilityException {
        private static final long serialVersionUID = 5862038210848064675L;
        private final String mLogin;

        /**
         * Used when no profile exists, so getLogin returns null.
         */
        public AuthAccessException(String detailMessage) {
            super(detailMessage);
            mLogin = null;
        }

        public AuthAccessException(String detailMessage, String login) {
            super(detailMessage);
            mLogin = login;
        }

        public String getLogin() {
            return mLogin;
        }
    }
}
