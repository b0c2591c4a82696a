/*
 * Makes a footer row that is never hidden, because isShown returns true in every state.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;

/**
 * The drawer's footer row, always shown.
 */
public class FooterAdapter extends ActionItemAdapter {

    public FooterAdapter(Context context, ConcatAdapter.ActionItem item) {
        super(context, item);
    }

    @Override
    boolean isShown() {
        return true;
    }
}
