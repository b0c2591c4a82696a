package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The app's door to the system AccountManager.
 */
public class AccountManagerWrapper {
    private final AccountManager accountManager;

    public AccountManagerWrapper(Context context) {
        accountManager = AccountManager.get(context.getApplicationContext());
    }

    public Account[] getAccountsByType(String type) {
        return accountManager.getAccountsByType(type);
    }

    public String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    public void setUserData(Account account, String key, String value) {
        accountManager.setUserData(account, key, value);
    }
}
