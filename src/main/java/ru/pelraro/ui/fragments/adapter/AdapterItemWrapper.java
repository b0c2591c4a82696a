package ru.pelraro.ui.fragments.adapter;

import android.widget.BaseAdapter;

/**
 * One row of a ConcatAdapter: the part it comes from and its position there.
 */
public class AdapterItemWrapper {
    final Entry entry;
    final int position;

    AdapterItemWrapper(Entry entry, int position) {
        this.entry = entry;
        this.position = position;
    }

    /**
     * A part of a ConcatAdapter: an adapter whose rows it shows in turn.
     */
    public static class Entry {
        final BaseAdapter adapter;

        public Entry(BaseAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
