/*
 * Hosts SubscriptionFragment and acts on its requests. Both store actions open the store's account
 * subscriptions page through ACTION_VIEW with this app's package name added. The settings action
 * also adds the id of the subscription from the intent extra as "sku". Dismissing finishes the
 * activity.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import park.exchange.client.app.R;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Hosts one subscription's screen. Paying is the store's billing: changing the subscription and
 * its settings open the store's subscriptions page.
 */
public class SubscriptionActivity extends BaseMailActivity implements SubscriptionFragment.SubscriptionActions {
    /**
     * Package-private so that other classes of this package can use the same key for the Info
     * extra.
     */
    static final String EXTRA_SUBSCRIPTION = "subscription";
    private static final String STORE_SUBSCRIPTIONS = "https://play.google.com/store/account/subscriptions";

    static Intent createIntent(Context context, SubscriptionPresenter.Info subscription) {
        return new Intent(context, SubscriptionActivity.class).putExtra(EXTRA_SUBSCRIPTION, subscription);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.subscriptions);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SubscriptionFragment()).commit();
        }
    }

    @Override
    public void onAnotherSubscription() {
        // Gives a page such as …/subscriptions?package=<app package>.
        openStore(Uri.parse(STORE_SUBSCRIPTIONS).buildUpon().appendQueryParameter("package", getPackageName()));
    }

    @Override
    public void onSubscriptionSettings() {
        // Read back from the launching intent because the activity keeps no field for it. It is
        // present only if the activity was started through createIntent.
        SubscriptionPresenter.Info subscription = (SubscriptionPresenter.Info) getIntent().getSerializableExtra(EXTRA_SUBSCRIPTION);
        // Gives …/subscriptions?sku=<id>&package=<app package>, in that parameter order.
        openStore(Uri.parse(STORE_SUBSCRIPTIONS).buildUpon().appendQueryParameter("sku", subscription.getId())
                .appendQueryParameter("package", getPackageName()));
    }

    private void openStore(Uri.Builder page) {
        startActivity(new Intent(Intent.ACTION_VIEW, page.build()));
    }

    @Override
    public void onDismiss() {
        finish();
    }
}
