/*
 * Gives each carousel item half of an 8dp gap on both sides, so neighbouring items end up 8dp
 * apart.
 */
package ru.pelraro.ui.fragments.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the carousel's accounts 8dp apart.
 */
public class AccountsItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // E.g. density 2.0 gives 16 px, so 8 px on each side; an odd pixel count loses one pixel
        // to the integer halving.
        int space = Math.round(8 * view.getResources().getDisplayMetrics().density);
        outRect.set(space / 2, 0, space / 2, 0);
    }
}
