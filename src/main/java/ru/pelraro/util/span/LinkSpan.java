/*
 * Clickable text span that, when tapped, reports its URL to the listener and then opens the URL
 * with an ACTION_VIEW intent.
 */
package ru.pelraro.util.span;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in a text: a click opens its URL and tells the listener.
 */
public class LinkSpan extends ClickableSpan {
    private final Context context;
    private final String url;
    private final LinkClickListener listener;

    public LinkSpan(Context context, String url, LinkClickListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onLinkClicked(url);
        // NEW_TASK lets the stored context start the activity even when it is not an Activity. The
        // listener has already been told before this runs.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public interface LinkClickListener {
        void onLinkClicked(@NonNull String url);
    }
}
