package ru.pelraro.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountUtils {
    private AccountUtils() {
    }

    /**
     * The part of the login after its last "@"; the whole login when it has none.
     */
    public static String extractDomain(String login) {
        return login.substring(login.lastIndexOf('@') + 1);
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
