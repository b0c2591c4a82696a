/*
 * Makes a progress row whose isShown is true only while setVisibility has been given VISIBLE and
 * setLoading has been given true. Each setter redraws the row.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.view.View;

/**
 * The drawer's progress row, shown while it is visible and loading; hidden at first.
 */
public class ProgressItemAdapter extends ActionItemAdapter {
    /**
     * Starts as GONE, so the row stays hidden even while loading until setVisibility(View.VISIBLE)
     * is called.
     */
    private int visibility = View.GONE;
    private boolean loading;

    public ProgressItemAdapter(Context context, ConcatAdapter.ActionItem item) {
        super(context, item);
    }

    @Override
    boolean isShown() {
        return visibility == View.VISIBLE && loading;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
        notifyDataSetChanged();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }
}
