/*
 * Draws a single drawable on its canvas at whatever bounds were set on the drawable, and tells a
 * listener the view's new layout bounds whenever layout changes them.
 */
package ru.pelraro.ui.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one drawable at the bounds an animation gives it; its listener hears when the view's own
 * bounds change.
 */
public class AnimatingView extends View {
    private Drawable drawable;
    private BoundsChangeListener listener;

    public AnimatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimatingDrawable(Drawable drawable) {
        // Clearing the old drawable's callback stops it from invalidating this view once replaced;
        // the new one gets this view as callback, so its invalidations redraw here.
        if (this.drawable != null) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
        invalidate();
    }

    public void setBoundsChangeListener(BoundsChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Claiming the current drawable lets the framework accept its invalidations and scheduled
        // frames for this view.
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a layout that moved or resized the view is reported.
        if (changed && listener != null) {
            listener.onBoundsChanged(left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This view never sets the drawable's bounds; they stay as the animation left them.
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    public interface BoundsChangeListener {
        void onBoundsChanged(int left, int top, int right, int bottom);
    }
}
