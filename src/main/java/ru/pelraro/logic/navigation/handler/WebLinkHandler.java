/*
 * Link handler for the web view host's link-check redirect: http or https URLs on the configured
 * host that start with "/cgi-bin/link?check=1" yield a UrlSegue to their decoded "url" parameter.
 */
package ru.pelraro.logic.navigation.handler;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import park.exchange.client.app.R;

import ru.pelraro.logic.navigation.NavigationResult;
import ru.pelraro.logic.navigation.segue.UrlSegue;

public class WebLinkHandler extends NavigationHandler {

    public WebLinkHandler(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public NavigationResult resolve(@NonNull String url) {
        String webViewHost = getContext().getString(R.string.webview_base_host);
        if (url.startsWith("http://" + webViewHost + "/cgi-bin/link?check=1")
                || url.startsWith("https://" + webViewHost + "/cgi-bin/link?check=1")) {
            final String subUrl = Uri.parse(url).getQueryParameter("url");
            if (subUrl != null) {
                return new UrlSegue(subUrl);
            }
        }
        return null;
    }
}
