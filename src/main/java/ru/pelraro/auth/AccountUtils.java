package ru.pelraro.auth;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountUtils {
    private AccountUtils() {
    }

    public static List<Account> toList(Account[] accounts) {
        return new ArrayList<>(Arrays.asList(accounts));
    }
}
