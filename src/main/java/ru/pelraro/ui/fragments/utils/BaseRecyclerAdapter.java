package ru.pelraro.ui.fragments.utils;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the app's RecyclerView adapters: a row's view type is what getAdapterItemViewType says.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract int getAdapterItemViewType(int position);

    @Override
    public int getItemViewType(int position) {
        return getAdapterItemViewType(position);
    }
}
