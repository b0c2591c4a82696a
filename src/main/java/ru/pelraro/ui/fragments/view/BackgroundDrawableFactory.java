package ru.pelraro.ui.fragments.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * A background picture that fills its bounds with the picture's centre, cropped to the size it is
 * given rather than stretched.
 */
public class BackgroundDrawableFactory extends BitmapDrawable {
    private final Rect crop = new Rect();
    private final Resources resources;

    private BackgroundDrawableFactory(Context context, Bitmap bitmap) {
        super(context.getResources(), bitmap);
        resources = context.getResources();
        crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public static BackgroundDrawableFactory from(Context context, Bitmap bitmap) {
        return new BackgroundDrawableFactory(context, bitmap);
    }

    /**
     * Crops the picture's centre to the proportions of a height by width area.
     */
    public void setSize(int height, int width) {
        Bitmap bitmap = getBitmap();
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int cropWidth = Math.min(bitmap.getWidth(), Math.round(width / scale));
        int cropHeight = Math.min(bitmap.getHeight(), Math.round(height / scale));
        int left = (bitmap.getWidth() - cropWidth) / 2;
        int top = (bitmap.getHeight() - cropHeight) / 2;
        crop.set(left, top, left + cropWidth, top + cropHeight);
        invalidateSelf();
    }

    /**
     * The picture's centre, cropped to the proportions of a height by width area, as a picture of
     * that size.
     */
    public BitmapDrawable create(int height, int width) {
        setSize(height, width);
        Bitmap sized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sized);
        canvas.drawBitmap(getBitmap(), crop, new Rect(0, 0, width, height), getPaint());
        return new BitmapDrawable(resources, sized);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(getBitmap(), crop, getBounds(), getPaint());
    }
}
