package ru.pelraro.ui.fragments.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

/**
 * Fits a background picture to an area: scaled to cover it, centred, the overflow cut off.
 */
public class BackgroundDrawableFactory {
    private final Context context;
    private final Bitmap picture;

    private BackgroundDrawableFactory(Context context, Bitmap picture) {
        this.context = context;
        this.picture = picture;
    }

    public static BackgroundDrawableFactory from(Context context, Bitmap picture) {
        return new BackgroundDrawableFactory(context, picture);
    }

    public BitmapDrawable create(int height, int width) {
        float scale = Math.max((float) width / picture.getWidth(), (float) height / picture.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - picture.getWidth() * scale) / 2, (height - picture.getHeight() * scale) / 2);
        Bitmap fitted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(fitted).drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return new BitmapDrawable(context.getResources(), fitted);
    }
}
