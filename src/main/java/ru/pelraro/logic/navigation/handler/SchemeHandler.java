/*
 * Link handler bound to one URI scheme: URLs with that scheme become an ACTION_VIEW intent segue,
 * or, when no activity can open them, a segue showing a message that names the scheme.
 */
package ru.pelraro.logic.navigation.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import park.exchange.client.app.R;

import ru.pelraro.logic.navigation.NavigationResult;
import ru.pelraro.logic.navigation.segue.IntentSegue;
import ru.pelraro.logic.navigation.segue.MessageSegue;

public class SchemeHandler extends NavigationHandler {

    private final String scheme;

    public SchemeHandler(Context context, String scheme) {
        super(context);
        if (scheme == null || scheme.isEmpty()) {
            throw new IllegalArgumentException("Scheme can not be null or empty!");
        }
        this.scheme = scheme;
    }

    @Nullable
    @Override
    public NavigationResult resolve(@NonNull String url) {
        Uri uri = Uri.parse(url);

        // The match ignores case, so "TEL:123" matches scheme "tel"; a URL with no scheme gives
        // null here and is left to other handlers.
        if (!scheme.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);

        boolean hasActivity = intent.resolveActivity(getContext().getPackageManager()) != null;
        // Even when no app can open it, the URL is claimed with a message segue, so handlers after
        // this one are not tried.
        if (hasActivity) {
            return new IntentSegue(intent);
        } else {
            String failMessage = String.format(getContext().getString(R.string.no_app_to_open_link), scheme);
            return new MessageSegue(failMessage);
        }
    }
}
