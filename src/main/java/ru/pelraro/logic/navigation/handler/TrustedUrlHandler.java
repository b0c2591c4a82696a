/*
 * Link handler that, when isMailApp holds, opens URLs for which UrlResolver finds a type in
 * AuthorizedWebViewActivity, passing the URL in the "extra_url" extra, and records a trusted-click
 * event with that type. Any other URL, and any URL when isMailApp is false, gives null.
 * FindSegueCommand checks for this class to flag trusted opens in its analytics.
 */
package ru.pelraro.logic.navigation.handler;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.logic.navigation.NavigationResult;
import ru.pelraro.logic.navigation.segue.IntentSegue;
import ru.pelraro.ui.webview.AuthorizedWebViewActivity;
import ru.pelraro.util.UrlResolver;

public class TrustedUrlHandler extends NavigationHandler {

    public TrustedUrlHandler(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public NavigationResult resolve(@NonNull String url) {

        if (isMailApp()) {
            final String type = new UrlResolver(getContext()).findType(url);
            if (type != null) {
                // The event is sent before the segue is returned, so it counts resolutions, not
                // completed openings.
                reportTrustedClick(type);
                Intent webIntent = new Intent(getContext(), AuthorizedWebViewActivity.class);
                webIntent.putExtra("extra_url", url);
                return new IntentSegue(webIntent);
            }
        }
        return null;
    }

    // Compares this build's package name with the mail app's one
    private static boolean isMailApp() {
        return "park.exchange.client.app".equals("ru.pelraro.mailapp");
    }


    @Analytics
    private void reportTrustedClick(String type) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();

        params.put("type", String.valueOf(type));

        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("TrustedURLClick_Action", params);
        }
    }
}
