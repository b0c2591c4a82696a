package ru.pelraro.ui.fragments.settings;

import android.app.Activity;

import java.util.List;

/**
 * The logic of the list of the active account's subscriptions.
 */
public interface SubscriptionListPresenter {

    /**
     * Loads the active subscriptions from the server; the view gets them.
     */
    void loadSubscriptions();

    /**
     * Opens the subscription of the row.
     */
    void onSubscriptionClick(Activity activity, int position);

    interface View {
        void showSubscriptions(List<Item> items);
    }

    /**
     * A row of the list: one subscription.
     */
    class Item {
        private final SubscriptionPresenter.Info info;

        Item(SubscriptionPresenter.Info info) {
            this.info = info;
        }

        public SubscriptionPresenter.Info getInfo() {
            return info;
        }
    }
}
