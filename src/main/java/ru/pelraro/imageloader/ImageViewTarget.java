package ru.pelraro.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Where a loaded image goes: the view shows it.
 */
public class ImageViewTarget {
    private final ImageView imageView;

    public ImageViewTarget(ImageView imageView) {
        this.imageView = imageView;
    }

    public void onBitmapLoaded(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
