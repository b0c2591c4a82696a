package ru.pelraro.ui.fragments.mailbox;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * What a mail's web view hears from its page.
 */
public class WebViewCallbacks {

    private WebViewCallbacks() {
    }

    /**
     * The client of a web view that shows a mail: links in the mail don't open inside it.
     */
    public static class WebViewHandler extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }
}
