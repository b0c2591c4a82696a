/*
 * Shows the drawer's navigation rows as plain titles. setItems replaces them with a copy, and
 * reset drops them all; both calls redraw the list.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;

/**
 * The drawer's navigation rows, below the folders.
 */
public class NavigationAdapter extends BaseAdapter {
    private final Context context;
    private final List<NavigationItem> items = new ArrayList<>();

    public NavigationAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<NavigationItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Drops every row.
     */
    public void reset() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NavigationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row and not the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the root of select_dialog_item to be a TextView, both for a freshly
        // inflated row and for a recycled one.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.select_dialog_item, parent, false));
        view.setText(getItem(position).getTitle());
        return view;
    }
}
