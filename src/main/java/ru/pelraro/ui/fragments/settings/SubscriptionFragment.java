/*
 * A passive view for SubscriptionPresenter. The presenter is created in onCreate and asked to load
 * once the views are found. It then calls showSubscription to fill in the title, the price per
 * period and the paid-to date, and to set up the two buttons. Button clicks go back to the
 * presenter, which calls openAnotherSubscription, openSubscriptionSettings or dismiss. Those
 * methods forward to the activity only if it implements SubscriptionActions.
 */
package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import park.exchange.client.app.R;

import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;

public class SubscriptionFragment extends BaseMailFragment implements SubscriptionPresenter.View {

    private TextView titleView;
    private TextView priceView;
    private TextView periodView;
    private Button anotherSubscriptionButton;
    private TextView descriptionView;
    private Button subscriptionsSettingsButton;

    /**
     * Created in onCreate so that it already exists when onCreateView calls loadSubscription.
     */
    private SubscriptionPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SubscriptionPresenterImpl(getContext(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscription_fragment, null);
        titleView = (TextView) view.findViewById(ru.pelraro.libverify.R.id.title);
        priceView = (TextView) view.findViewById(R.id.price);
        periodView = (TextView) view.findViewById(R.id.purchase_period);
        anotherSubscriptionButton = (Button) view.findViewById(R.id.button_another_subscription);
        descriptionView = (TextView) view.findViewById(R.id.description);
        subscriptionsSettingsButton = (Button) view.findViewById(R.id.button_subscriptions_settings);
        // Called only after every view field is assigned, because showSubscription writes to them
        // and could be called back straight away.
        presenter.loadSubscription();
        return view;
    }

    @Override
    public void showSubscription(SubscriptionPresenter.Info subscription, boolean canChangeSubscription) {
        titleView.setText(subscription.getTitle());
        String period = getString(subscription.getPeriod().getResId());
        // The price and the localized period name are joined with a slash; for example, price
        // "199" and period "month" give "199/month".
        priceView.setText(String.format("%s/%s", subscription.getPrice(), period));
        String paidTo = formatPaidTo(subscription.getPaidTo());
        // The same formatted date fills both the paid-to line and the description.
        periodView.setText(getString(R.string.subscription_paid_to, paidTo));
        descriptionView.setText(getString(R.string.subscription_description, paidTo));
        // The "another subscription" button is shown and wired only when the presenter allows a
        // change; otherwise it is removed from the layout.
        if (canChangeSubscription) {
            anotherSubscriptionButton.setVisibility(View.VISIBLE);
            anotherSubscriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.onAnotherSubscriptionClick();
                }
            });
        } else {
            anotherSubscriptionButton.setVisibility(View.GONE);
        }
        subscriptionsSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onSubscriptionSettingsClick();
            }
        });
    }

    private String formatPaidTo(long time) {
        Date date = new Date(time);
        // Date.getYear counts from 1900 on both sides, so the comparison still holds. A date in
        // the current year drops the year and uses the full month name; any other date uses the
        // short month name and the year.
        boolean sameYear = date.getYear() == new Date().getYear();
        String pattern = sameYear ? "d MMMM" : "d MMM yyyy";
        // Uses the device locale, so month names follow the system language.
        DateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        String result = format.format(date);
        // Removes every dot, so short month names that end with a period lose it.
        return result.replace(".", "");
    }

    @Override
    public void openAnotherSubscription() {
        SubscriptionActions subscriptionActions = getActions();
        if (subscriptionActions != null) {
            subscriptionActions.onAnotherSubscription();
        }
    }

    @Override
    public void openSubscriptionSettings() {
        SubscriptionActions subscriptionActions = getActions();
        if (subscriptionActions != null) {
            subscriptionActions.onSubscriptionSettings();
        }
    }

    @Override
    public void dismiss() {
        SubscriptionActions subscriptionActions = getActions();
        if (subscriptionActions != null) {
            subscriptionActions.onDismiss();
        }
    }

    @Nullable
    private SubscriptionActions getActions() {
        FragmentActivity activity = getActivity();
        // Returns null when the fragment is detached or the activity does not implement
        // SubscriptionActions; the three forwarding methods then do nothing.
        return activity instanceof SubscriptionActions ? (SubscriptionActions) activity : null;
    }

    public interface SubscriptionActions {
        void onAnotherSubscription();
        void onSubscriptionSettings();
        void onDismiss();
    }
}
