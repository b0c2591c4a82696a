package ru.pelraro.logic.content;

import android.text.Html;

/**
 * Maps a mail's plain text onto the HTML it is sent with: escaped, line breaks kept.
 */
public class SendMailParamsMapper {

    public static SendMailParamsMapper create() {
        return new SendMailParamsMapper();
    }

    public String toHtml(String plain) {
        return Html.escapeHtml(plain).replace("\n", "<br>");
    }
}
