/*
 * Sets the contract between one subscription's screen and its logic, together with the data the
 * screen shows. Info is built from one JSON object from the server and is Serializable, so it can
 * travel as an intent extra from the list to this screen. Period links the period text to its
 * label resource.
 */
package ru.pelraro.ui.fragments.settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import park.exchange.client.app.R;

/**
 * The logic of one subscription's screen.
 */
public interface SubscriptionPresenter {

    void loadSubscription();

    void onAnotherSubscriptionClick();

    void onSubscriptionSettingsClick();

    interface View {
        /**
         * canChangeSubscription is meant to decide whether the screen offers to change to another
         * subscription.
         */
        void showSubscription(Info subscription, boolean canChangeSubscription);

        void openAnotherSubscription();

        void openSubscriptionSettings();

        void dismiss();
    }

    /**
     * How often a subscription is paid.
     */
    enum Period {
        MONTH(R.string.subscription_period_month),
        YEAR(R.string.subscription_period_year);

        private final int resId;

        /**
         * resId is a string resource for the period's label, which the screen looks up with
         * getResId.
         */
        Period(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }

    /**
     * A subscription as the server tells it: id, title, price per period, the time it is paid to,
     * and whether it can be changed for another.
     */
    class Info implements Serializable {
        private static final long serialVersionUID = 3650227412285034818L;

        private final String id;
        private final String title;
        private final String price;
        private final Period period;
        private final long paidTo;
        private final boolean canChange;

        /**
         * A missing key or a value of the wrong type throws JSONException, so no half-filled Info
         * is made.
         */
        public Info(JSONObject json) throws JSONException {
            id = json.getString("id");
            title = json.getString("title");
            price = json.getString("price");
            // The text is upper-cased before valueOf, so "month" gives MONTH. Any value other than
            // month or year throws IllegalArgumentException.
            period = Period.valueOf(json.getString("period").toUpperCase());
            // Kept as the raw number the server sends under "paid_to".
            paidTo = json.getLong("paid_to");
            canChange = json.getBoolean("can_change");
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public Period getPeriod() {
            return period;
        }

        public long getPaidTo() {
            return paidTo;
        }

        public boolean canChange() {
            return canChange;
        }
    }
}
