/*
 * Each method forwards its arguments to one AccountManager call, so callers hold this object
 * rather than AccountManager. MailApplication builds the one instance the app uses. Only
 * invalidateAccount adds logic of its own: it peeks a token and then invalidates it.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * The app's door to the system AccountManager.
 */
public class AccountManagerWrapper {
    private final AccountManager accountManager;

    public AccountManagerWrapper(Context context) {
        // The application context is taken, so the wrapper keeps no reference to whatever
        // shorter-lived context was passed in.
        accountManager = AccountManager.get(context.getApplicationContext());
    }

    public Account[] getAccountsByType(String type) {
        return accountManager.getAccountsByType(type);
    }

    public void removeAccount(Account account) {
        // Removes the account at once, without the authenticator's confirmation. Android allows
        // this only to the app that owns the account type's authenticator.
        accountManager.removeAccountExplicitly(account);
    }

    public String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    public void setUserData(Account account, String key, String value) {
        accountManager.setUserData(account, key, value);
    }

    public boolean addAccountExplicitly(Account account, String password, Bundle userData) {
        // Returns false when the account already exists or cannot be added.
        return accountManager.addAccountExplicitly(account, password, userData);
    }

    public String getPassword(Account account) {
        return accountManager.getPassword(account);
    }

    /**
     * The token kept on the phone, or null; nothing is asked of the server.
     */
    public String peekAuthToken(Account account, String authTokenType) {
        return accountManager.peekAuthToken(account, authTokenType);
    }

    public void setAuthToken(Account account, String authTokenType, String authToken) {
        accountManager.setAuthToken(account, authTokenType, authToken);
    }

    /**
     * Asynchronous: the result comes through the future or through the callback, which runs on the
     * handler's thread, or on the main thread when the handler is null.
     */
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return accountManager.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity,
                callback, handler);
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // When an activity is given, the account manager itself launches any KEY_INTENT that the
        // authenticator returns, such as the sign-in from AccountAuthenticator.
        return accountManager.getAuthToken(account, authTokenType, options, activity, callback, handler);
    }

    /**
     * Clears the account's auth token, so the next getAuthToken asks for a new one.
     */
    public void invalidateAccount(Account account) {
        // Only the token stored under the fixed type "ru.pelraro" is cleared; tokens the account
        // holds under other types stay.
        accountManager.invalidateAuthToken(account.type, accountManager.peekAuthToken(account, "ru.pelraro"));
    }
}
