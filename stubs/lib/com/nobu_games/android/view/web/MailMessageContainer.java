package com.nobu_games.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Stands in for the library's mail container, which is not served: a scroll view holding a header
 * view above a mail web view.
 */
public class MailMessageContainer extends ScrollView {
    private final LinearLayout content;
    private final MailWebView webView;

    public MailMessageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        webView = new MailWebView(context, null);
        content.addView(webView);
        addView(content);
    }

    public void setHeader(View header) {
        content.addView(header, 0);
    }

    public MailWebView getWebView() {
        return webView;
    }

    /**
     * How far the content is scrolled.
     */
    public int getScrollContainerY() {
        return getScrollY();
    }
}
