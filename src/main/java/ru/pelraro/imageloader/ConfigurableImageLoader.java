package ru.pelraro.imageloader;

import android.graphics.Bitmap;

/**
 * A loader whose view shows a placeholder while the image loads.
 */
public interface ConfigurableImageLoader {
    void setPlaceholderBitmap(Bitmap placeholderBitmap);
}
