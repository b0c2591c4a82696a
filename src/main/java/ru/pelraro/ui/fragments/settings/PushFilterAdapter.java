/*
 * Lists push notification filters as rows that each have a title and a checkbox. Rows use the
 * view-holder pattern: the holder is stored as the row's tag, and getView points it at the current
 * filter on each bind. Tapping a row goes to a shared listener, which reads the filter from that
 * holder. If the network is available and the adapter is enabled, it asks the PushFilterEditor to
 * flip the filter's state and then calls notifyDataSetChanged so the checkboxes are redrawn.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.pushfilters.PushFilter;
import ru.pelraro.logic.pushfilters.PushFilterEditor;
import ru.pelraro.logic.pushfilters.PushFilterItem;
import ru.pelraro.utils.NetworkUtils;

public class PushFilterAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<PushFilterItem> filters;
    private final View.OnClickListener clickListener;
    private PushFilterEditor editor;
    /**
     * Starts as true; it is applied to every row view in getView and is also checked by the click
     * listener.
     */
    private boolean enabled = true;

    public PushFilterAdapter(Context context, List<PushFilterItem> filters) {
        this.inflater = LayoutInflater.from(context);
        // Copied so that later changes to the caller's list do not reach the adapter;
        // updateFilters replaces the contents in place.
        this.filters = new ArrayList<>(filters);
        this.clickListener = new FilterClickListener();
        this.editor = CommonDataManager.from(getInflater().getContext()).getPushFilterEditor();
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Object getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PushFilter filter = filters.get(position);
        FilterViewHolder holderView;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.push_filter_item, null);
            holderView = new FilterViewHolder();
            holderView.title = (TextView) convertView.findViewById(ru.pelraro.libverify.R.id.title);
            holderView.checkBox = (CheckBox) convertView.findViewById(ru.pelraro.libverify.R.id.checkbox);
            // One listener is set per new row view and reused when the view is recycled; it finds
            // the right filter through the holder, which is updated on each bind.
            convertView.setOnClickListener(clickListener);
            convertView.setTag(holderView);
        } else {
            holderView = (FilterViewHolder) convertView.getTag();
        }
        holderView.title.setText(filter.getTitle());
        holderView.filter = filter;
        holderView.checkBox.setChecked(filter.getState());
        applyEnabled(convertView);
        return convertView;
    }

    private void applyEnabled(View view) {
        view.setEnabled(enabled);
    }

    public void updateFilters(List<PushFilterItem> filters) {
        this.filters.clear();
        this.filters.addAll(filters);
        notifyDataSetChanged();
    }

    private LayoutInflater getInflater() {
        return inflater;
    }

    private static class FilterViewHolder {
        TextView title;
        CheckBox checkBox;
        PushFilter filter;
    }

    private class FilterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps are ignored silently when offline or when the adapter is disabled.
            if (!NetworkUtils.isNetworkAvailable(getInflater().getContext()) || !enabled) {
                return;
            }
            PushFilter filter = ((FilterViewHolder) v.getTag()).filter;
            // Passes the opposite of the current state, so a checked filter is marked false; the
            // notify rebinds the rows, and each checkbox reads getState again.
            editor.mark(filter, !filter.getState());
            notifyDataSetChanged();
        }
    }
}
