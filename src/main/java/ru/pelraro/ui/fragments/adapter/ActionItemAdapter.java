/*
 * Exposes a single ActionItem as an adapter of zero or one row, whose presence each subclass
 * decides through isShown, so it can sit as a part of a ConcatAdapter and disappear without being
 * removed from it.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import park.exchange.client.app.R;

/**
 * One action row of the drawer, shown while isShown says so.
 */
abstract class ActionItemAdapter extends BaseAdapter {
    private final Context context;
    private final ConcatAdapter.ActionItem item;

    ActionItemAdapter(Context context, ConcatAdapter.ActionItem item) {
        this.context = context;
        this.item = item;
    }

    abstract boolean isShown();

    @Override
    public int getCount() {
        // isShown is asked on every count, so a change in it appears once the list redraws.
        return isShown() ? 1 : 0;
    }

    @Override
    public ConcatAdapter.ActionItem getItem(int position) {
        // The position is ignored because the only row this adapter can have is this item.
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.select_dialog_item, parent, false));
        view.setText(item.title);
        return view;
    }
}
