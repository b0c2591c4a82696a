/*
 * Reads the subscription passed in the hosting activity's intent and either shows it, with whether
 * it may be changed, or closes the screen; the two click handlers hand navigation straight to the
 * view.
 */
package ru.pelraro.ui.fragments.settings;

import android.app.Activity;
import android.content.Context;

/**
 * Shows the subscription the screen was opened with; without one the screen closes.
 */
public class SubscriptionPresenterImpl implements SubscriptionPresenter {
    private final Context context;
    private final View view;

    public SubscriptionPresenterImpl(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void loadSubscription() {
        // The context must be the Activity started with this extra, or the cast fails.
        Info info = (Info) ((Activity) context).getIntent().getSerializableExtra(SubscriptionActivity.EXTRA_SUBSCRIPTION);
        if (info == null) {
            view.dismiss();
        } else {
            view.showSubscription(info, info.canChange());
        }
    }

    @Override
    public void onAnotherSubscriptionClick() {
        view.openAnotherSubscription();
    }

    @Override
    public void onSubscriptionSettingsClick() {
        view.openSubscriptionSettings();
    }
}
