/*
 * Sets the subscriptions title and adds SubscriptionListFragment only on first creation, because
 * after recreation the restored fragment stays in place.
 */
package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;

import park.exchange.client.app.R;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Hosts the list of the active account's subscriptions.
 */
public class SubscriptionListActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.subscriptions);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SubscriptionListFragment()).commit();
        }
    }
}
