package ru.pelraro.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountUtils {
    private AccountUtils() {
    }

    public static List<Account> toList(Account[] accounts) {
        return new ArrayList<>(Arrays.asList(accounts));
    }

    /**
     * The accounts of this type on the phone.
     */
    public static Account[] getAccounts(Context context, String type) {
        return Authenticator.getAccountManagerWrapper(context).getAccountsByType(type);
    }
}
