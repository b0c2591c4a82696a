package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The attachment strip's adapter: its entries, each with a remove button the listener hears.
 */
public abstract class BaseAttachmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    protected final OnRemoveListener removeListener;
    private final List<AttachAdapterItem> entries = new ArrayList<>();

    protected BaseAttachmentsAdapter(Context context, List<? extends AttachAdapterItem> entries, OnRemoveListener removeListener) {
        this.context = context;
        this.removeListener = removeListener;
        this.entries.addAll(entries);
    }

    public AttachAdapterItem getEntry(int position) {
        return entries.get(position);
    }

    public void setEntries(List<AttachAdapterItem> entries) {
        this.entries.clear();
        this.entries.addAll(entries);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Hears that the entry at the position is to be removed.
     */
    public interface OnRemoveListener {
        void onRemove(int position);
    }
}
