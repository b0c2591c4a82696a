package ru.pelraro.data.dao;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/**
 * Hears, on the main thread, of changes to the content of the given MIME types (UriMapper's
 * types of the changed URIs).
 */
public abstract class ResourceObserver {
    private final List<String> types;
    private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri == null) {
                onInvalidated();
            } else if (types.contains(typeOf(uri))) {
                onChanged();
            }
        }
    };

    public ResourceObserver(String... types) {
        this.types = Arrays.asList(types);
    }

    /**
     * A URI that UriMapper does not know has no type.
     */
    private static String typeOf(Uri uri) {
        try {
            return new UriMapper().getContentType(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The observer that the content resolver calls for the URIs under the account root.
     */
    public ContentObserver getContentObserver() {
        return contentObserver;
    }

    public abstract void onChanged();

    /**
     * The change named no URI, so any content may have changed.
     */
    public abstract void onInvalidated();
}
