package ru.pelraro.ui.fragments.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;

/**
 * Stops the carousel of accounts with an account in its centre.
 */
public class AccountsSnapHelper extends LinearSnapHelper {

    public AccountsSnapHelper(LinearLayoutManager layoutManager, AccountsAdapter adapter) {
    }
}
