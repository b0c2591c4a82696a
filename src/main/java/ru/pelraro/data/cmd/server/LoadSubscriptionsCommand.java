/*
 * Wraps each element of the server's "subscriptions" array in a SubscriptionPresenter.Info, in
 * order, and stores nothing locally.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ui.fragments.settings.SubscriptionPresenter;

/**
 * Loads the mailbox's active subscriptions.
 */
public class LoadSubscriptionsCommand extends ServerCommand<ServerCommandEmailParams, List<SubscriptionPresenter.Info>> {

    public LoadSubscriptionsCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/subscriptions";
    }

    @Override
    protected List<SubscriptionPresenter.Info> onResponseOk(Response response) throws JSONException {
        JSONArray array = response.getJson().getJSONArray("subscriptions");
        List<SubscriptionPresenter.Info> subscriptions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each element must be a JSON object, or getJSONObject throws JSONException and no
            // list is returned. The Info constructor decides which fields it reads.
            subscriptions.add(new SubscriptionPresenter.Info(array.getJSONObject(i)));
        }
        return subscriptions;
    }
}
