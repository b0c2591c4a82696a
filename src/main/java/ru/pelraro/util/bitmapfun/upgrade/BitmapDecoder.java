package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the image a content URI opens, subsampled by the largest power of two that keeps both
 * sides at least the asked size.
 */
public class BitmapDecoder {
    private final ContentResolver resolver;

    public BitmapDecoder(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Null when the data is no image.
     */
    @Nullable
    public Bitmap decode(Uri uri, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
