/*
 * The system's account manager calls this through the binder of AccountAuthenticatorService. Only
 * addAccount and getAuthToken are handled; every other operation throws
 * UnsupportedOperationException. Each handled call returns one of two bundles. The first holds a
 * WelcomeActivity intent under KEY_INTENT, which the account manager launches. The second, from
 * getAuthToken only, holds the account's name, type and token.
 */
package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.ui.WelcomeActivity;

/**
 * The app's own authenticator for its account type: adding an account opens the welcome screen's
 * sign-in; a token is the stored one or, for an account that must sign in again, the sign-in for
 * its login. The sign-in answers the request's response, which its intent carries.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        // The type, token type, features and options are ignored; every add opens the welcome
        // screen with no login named.
        return signIn(response, new Intent(context, WelcomeActivity.class));
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // The wrapper is taken from MailApplication, so the running application must be that
        // class.
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context);
        // peekAuthToken reads only the stored token and never asks the server.
        String token = accountManager.peekAuthToken(account, authTokenType);
        // A stored token is not enough when the profile marks the account unauthorized. Either way
        // the sign-in intent names the login under "welcome_screen_account_key".
        if (token == null || MailboxProfile.isUnauthorized(account.name, accountManager)) {
            return signIn(response, new Intent(context, WelcomeActivity.class)
                    .putExtra("welcome_screen_account_key", account.name));
        }
        // Answer the request directly: with KEY_AUTHTOKEN present, the account manager returns
        // this bundle to the caller without launching anything.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    private static Bundle signIn(AccountAuthenticatorResponse response, Intent intent) {
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT,
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
        return result;
    }

    /**
     * These operations are unsupported, so calling them on this account type fails with an
     * exception.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
