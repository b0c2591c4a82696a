package ru.pelraro.ui.fragments.mailbox;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.ui.fragments.adapter.AttachmentsEditor;

/**
 * The web view client of a quoted mail in the new mail form: an inline image ("cid:" and the
 * attachment's title) is read from the form's attachment of that title.
 */
public class MailboxWebViewHandler extends WebViewCallbacks.WebViewHandler {
    private final AttachmentsEditor attachmentsEditor;

    public MailboxWebViewHandler(AttachmentsEditor attachmentsEditor) {
        this.attachmentsEditor = attachmentsEditor;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.startsWith("cid:")) {
            for (MailAttacheEntry entry : attachmentsEditor.getAttachments()) {
                if (url.substring(4).equals(entry.getTitle()) && entry.getFilePath() != null) {
                    try {
                        return new WebResourceResponse(null, null, new FileInputStream(entry.getFilePath()));
                    } catch (FileNotFoundException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
