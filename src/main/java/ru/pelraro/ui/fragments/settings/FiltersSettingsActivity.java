/*
 * Hosts FiltersSettingsFragment over the whole content area, passing it the account from the
 * "account_name" extra that createIntent sets.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.fragments.mailbox.FiltersSettingsFragment;

/**
 * The filter list of the account in the "account_name" extra.
 */
public class FiltersSettingsActivity extends BaseMailActivity {

    public static Intent createIntent(Context context, String account) {
        return new Intent(context, FiltersSettingsActivity.class).putExtra("account_name", account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation. On a rebuild, the restored fragment keeps its arguments and
        // state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    FiltersSettingsFragment.newInstance(getIntent().getStringExtra("account_name"))).commit();
        }
    }
}
