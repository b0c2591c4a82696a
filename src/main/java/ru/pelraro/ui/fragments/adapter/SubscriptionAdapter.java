/*
 * Binds subscription items to the platform's two-line list row. The first line holds the item's
 * title; the second holds its price, a slash and the name of its period.
 */
package ru.pelraro.ui.fragments.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ui.fragments.settings.SubscriptionListPresenter;
import ru.pelraro.ui.fragments.settings.SubscriptionPresenter;

/**
 * Rows of subscriptions: the title, and the price per period.
 */
public class SubscriptionAdapter extends BaseAdapter {
    private final List<SubscriptionListPresenter.Item> items = new ArrayList<>();

    /**
     * Copies the items, so the caller's later changes to its list do not reach the adapter.
     */
    public void setItems(List<SubscriptionListPresenter.Item> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SubscriptionListPresenter.Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context comes from the parent, so the adapter needs none of its own.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        // Both lines are read from the item's Info; for example, a price of "99" with a period
        // whose string is "month" shows "99/month".
        SubscriptionPresenter.Info info = getItem(position).getInfo();
        ((TextView) view.findViewById(android.R.id.text1)).setText(info.getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(info.getPrice() + "/"
                + parent.getContext().getString(info.getPeriod().getResId()));
        return view;
    }
}
