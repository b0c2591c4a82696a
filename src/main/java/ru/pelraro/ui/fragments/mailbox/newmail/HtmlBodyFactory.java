package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Context;

import java.util.Locale;

import ru.pelraro.logic.content.SendMailParamsMapper;

/**
 * Builds a mail's HTML body from what the form holds; a queued mail keeps the factory's name.
 */
public enum HtmlBodyFactory {
    NEW_MAIL_FRAGMENT;

    /**
     * The body in a page of the sender's language, with the links of the attachments that went to
     * the cloud below it.
     */
    public String getBodyHtml(Context context, Content content, String login, Locale locale,
                              SendMailParamsMapper mapper, AttachMetadata attachMetadata, boolean withSignature) {
        return "<html lang=\"" + locale.getLanguage() + "\"><body><div>" + mapper.toHtml(content.plain) + "</div>"
                + attachMetadata.html + "</body></html>";
    }

    public static AttachMetadata emptyAttachMetadata(Context context) {
        return new AttachMetadata("");
    }

    /**
     * The text the body is made of.
     */
    public static class Content {
        private final String plain;

        private Content(String plain) {
            this.plain = plain;
        }

        public static Content fromPlain(String plain) {
            return new Content(plain);
        }
    }

    /**
     * The HTML that tells of attachments kept outside the mail.
     */
    public static class AttachMetadata {
        private final String html;

        AttachMetadata(String html) {
            this.html = html;
        }
    }
}
