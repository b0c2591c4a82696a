package ru.pelraro.util;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import park.exchange.client.app.R;

/**
 * Tells the type of a page of the mail service's own site (the webview host): its first path
 * segment, empty for the start page. Other URLs have no type.
 */
public class UrlResolver {
    private final Context context;

    public UrlResolver(Context context) {
        this.context = context;
    }

    public String findType(String url) {
        Uri uri = Uri.parse(url);
        if (!context.getString(R.string.webview_base_host).equalsIgnoreCase(uri.getHost())) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? "" : segments.get(0);
    }
}
