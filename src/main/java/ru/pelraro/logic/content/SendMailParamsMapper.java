package ru.pelraro.logic.content;

import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.ui.fragments.mailbox.newmail.MailBodyProvider;

import android.text.Html;

/**
 * Maps a mail's plain text onto the HTML it is sent with: escaped, line breaks kept (escapeHtml writes them as &#10;).
 */
public class SendMailParamsMapper {

    public static SendMailParamsMapper create() {
        return new SendMailParamsMapper();
    }

    public String toHtml(String plain) {
        return Html.escapeHtml(plain).replace("&#10;", "<br>");
    }

    /**
     * The original a queued reply or forward quotes; null for a new mail.
     */
    public static MailBodyProvider toBodyProvider(SendMessagePersistParamsImpl params) {
        return params.getQuotedMail();
    }
}
