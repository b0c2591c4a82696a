/*
 * Sets a thumbnail frame's width from the pixel size of the image it shows, leaving the height
 * measure spec untouched. A caller stores the image size with setImageSize, or replaces it through
 * updateImageSize only when the aspect ratio really changes. onMeasure then derives an exact width
 * from that size, bounded by the min and max dimensions read in the constructor.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import park.exchange.client.app.R;

public class AspectRatioFrameLayout extends FrameLayout {

    private final int maxWidth;

    private final int minWidth;

    private final int maxHeight;

    private Point imageSize;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_max_width);
        minWidth = context.getResources().getDimensionPixelOffset(R.dimen.thumbnail_min_width);
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_max_height);
    }

    public void setImageSize(Point imageSize) {
        this.imageSize = imageSize;
    }

    private boolean hasImageSize() {
        return imageSize != null && imageSize.x > 0 && imageSize.y > 0;
    }

    /**
     * Stores the new size and returns true only if a valid size is already held and the two ratios
     * differ by at least 0.1. For example, 400x300 (1.33) against 800x600 (1.33) returns false,
     * while against 300x400 (0.75) it returns true. With no size held it stores nothing and
     * returns false.
     */
    public boolean updateImageSize(Point imageSize) {
        if (hasImageSize()
                && !ratiosMatch(imageSize.x / (float)imageSize.y, this.imageSize.x / (float)this.imageSize.y)) {
            this.imageSize = imageSize;
            return true;
        }
        return false;
    }

    private boolean ratiosMatch(float ratioA, float ratioB) {
        return Math.abs(ratioA - ratioB) < 0.1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a positive width and height, the parent's specs pass through unchanged.
        if (hasImageSize()) {
            // Images narrower than minWidth get exactly minWidth, without any ratio math.
            if (imageSize.x < minWidth) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            } else {
                // Height is capped first and width follows the ratio, then gets clamped. With
                // maxHeight 200, minWidth 100 and maxWidth 300, a 1000x500 image gives height 200,
                // ratio 2, width 400, clamped to 300.
                int newHeight = Math.min(maxHeight, imageSize.y);
                float ratio = imageSize.x / (float)imageSize.y;
                int newWidth= (int)(newHeight * ratio);
                newWidth= Math.min(maxWidth, Math.max(minWidth, newWidth));
                super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
