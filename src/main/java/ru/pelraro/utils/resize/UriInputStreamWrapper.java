/*
 * Opens content by its URI through the caller's content resolver; the URI is kept as a string
 * because Uri is Parcelable, not Serializable.
 */
package ru.pelraro.utils.resize;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Another app's content, read through the content resolver; the length is what that app told.
 */
public class UriInputStreamWrapper implements InputStreamWrapper {
    private static final long serialVersionUID = -1650853447937437329L;
    private final String uri;
    private final long length;

    public UriInputStreamWrapper(String uri, long length) {
        this.uri = uri;
        this.length = length;
    }

    @Override
    public InputStream open(Context context) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(Uri.parse(uri));
        // The resolver can give null instead of throwing; that case becomes a
        // FileNotFoundException naming the URI, so callers see one failure path.
        if (stream == null) {
            throw new FileNotFoundException(uri);
        }
        return stream;
    }
}
