/*
 * A Toolbar that routes its navigation button to the hosting screen and can draw a dot over that
 * button. The constructor sets the route and the paint; setMenuHighlighted stores the flag and
 * asks for a redraw, and dispatchDraw paints the dot on top of the children while it is set.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The app's toolbar. Its menu (navigation) button can carry a highlight dot; in a ToolbarHost it
 * is the host's home button.
 */
public class CustomToolbar extends Toolbar {
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean menuHighlighted;

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        highlightPaint.setColor(0xFFFF3B30);
        // Goes through the override below, so inside a ToolbarHost the button works before any
        // listener is set.
        setNavigationOnClickListener(null);
    }

    @Override
    public void setNavigationOnClickListener(OnClickListener listener) {
        // In a ToolbarHost the listener given is ignored.
        super.setNavigationOnClickListener(getContext() instanceof ToolbarHost
                ? v -> ((ToolbarHost) getContext()).onToolbarHomeClick() : listener);
    }

    /**
     * The view that shows the title; null while there is no title.
     */
    public View getTitleView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Matched by text, so the first TextView child showing the title's text is returned.
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(String.valueOf(getTitle()))) {
                return child;
            }
        }
        return null;
    }

    public void setMenuHighlighted(boolean highlighted) {
        menuHighlighted = highlighted;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View button = getNavigationButton();
        if (menuHighlighted && button != null) {
            float radius = 4 * getResources().getDisplayMetrics().density;
            // Radius 4dp, centre three radii left of the button's right edge and below its top: at
            // density 2, radius 8px, centre 24px in from each.
            canvas.drawCircle(button.getRight() - 3 * radius, button.getTop() + 3 * radius, radius, highlightPaint);
        }
    }

    private View getNavigationButton() {
        for (int i = 0; i < getChildCount(); i++) {
            // The first ImageButton child is taken as the navigation button.
            if (getChildAt(i) instanceof ImageButton) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
