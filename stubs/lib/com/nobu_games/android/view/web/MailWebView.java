package com.nobu_games.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Stands in for the library's mail WebView, which is not served: a WebView, and the listener a
 * screen implements to hear of the text selection's action mode.
 */
public class MailWebView extends WebView {

    public MailWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hears that the text selection's action mode started or finished.
     */
    public interface ActionModeListener {
        void onActionModeStarted();

        void onActionModeFinished();
    }
}
