/*
 * Joins several BaseAdapters into one list by mapping each overall position to a part and a
 * position within it, counting the parts' rows in order. Counts, items, view types, enabled state
 * and views are all delegated after this mapping, with view types offset per part so rows of
 * different parts are not recycled into one another. The adapter observes every part and passes
 * any change on, so parts may grow or shrink, as an ActionItemAdapter does when it hides its row.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rows of its parts one part after another, in the order they were added; a change in a
 * part redraws the whole. The parts must all be added before the adapter is set on a list.
 */
public class ConcatAdapter extends BaseAdapter {
    private final List<AdapterItemWrapper.Entry> entries = new ArrayList<>();
    /**
     * One observer shared by all parts; a change in any part is announced as a change of the whole
     * list.
     */
    private final DataSetObserver partObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public ConcatAdapter(Context context) {
    }

    /**
     * The order of calls sets the order of the parts' rows in the list.
     */
    public void addAdapter(AdapterItemWrapper.Entry entry) {
        entries.add(entry);
        entry.adapter.registerDataSetObserver(partObserver);
    }

    /**
     * Walks the parts, subtracting each count: with parts of 1, 0 and 3 rows, position 2 becomes 1
     * after the first part, skips the empty one, and lands on row 1 of the third part.
     */
    private AdapterItemWrapper locate(int position) {
        for (AdapterItemWrapper.Entry entry : entries) {
            int count = entry.adapter.getCount();
            if (position < count) {
                return new AdapterItemWrapper(entry, position);
            }
            position -= count;
        }
        // Reached only for a position at or beyond getCount().
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (AdapterItemWrapper.Entry entry : entries) {
            count += entry.adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        AdapterItemWrapper item = locate(position);
        return item.entry.adapter.getItem(item.position);
    }

    @Override
    public long getItemId(int position) {
        // The overall position serves as id, so a row's id changes when rows before it appear or
        // vanish.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The sum covers every value getItemViewType can return.
        int count = 0;
        for (AdapterItemWrapper.Entry entry : entries) {
            count += entry.adapter.getViewTypeCount();
        }
        return count;
    }

    /**
     * Each part's view types are numbered after those of the parts before it.
     */
    @Override
    public int getItemViewType(int position) {
        AdapterItemWrapper item = locate(position);
        // E.g. with parts of 1 and 2 view types, the second part's type 1 becomes 1 + 1 = 2.
        int offset = 0;
        for (AdapterItemWrapper.Entry entry : entries) {
            if (entry == item.entry) {
                break;
            }
            offset += entry.adapter.getViewTypeCount();
        }
        return offset + item.entry.adapter.getItemViewType(item.position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because a part may have disabled rows; isEnabled then asks the row's own part.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        AdapterItemWrapper item = locate(position);
        return item.entry.adapter.isEnabled(item.position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterItemWrapper item = locate(position);
        return item.entry.adapter.getView(item.position, convertView, parent);
    }

    /**
     * A row that runs its action when tapped.
     */
    public static class ActionItem {
        public final String title;
        public final Runnable action;

        public ActionItem(String title, Runnable action) {
            this.title = title;
            this.action = action;
        }
    }
}
