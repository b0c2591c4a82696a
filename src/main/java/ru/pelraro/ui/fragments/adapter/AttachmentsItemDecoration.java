/*
 * Puts the spacing to the right of every entry and also to the left of the first, so the strip has
 * the same gap at both ends and between entries.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the attachment strip's entries.
 */
public class AttachmentsItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public AttachmentsItemDecoration(Context context) {
        // The cast truncates: e.g. density 2.625 gives 21 px, not 21.
        spacing = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(parent.getChildAdapterPosition(view) == 0 ? spacing : 0, 0, spacing, 0);
    }
}
