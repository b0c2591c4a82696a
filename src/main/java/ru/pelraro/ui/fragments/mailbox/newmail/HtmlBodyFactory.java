package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Context;

import android.text.Html;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.SendMailParamsMapper;

/**
 * Builds a mail's HTML body from what the form holds; a queued mail keeps the factory's name. A
 * reply quotes the original below the body, a forward shows the original's header above it.
 */
public enum HtmlBodyFactory {
    NEW_MAIL_FRAGMENT,
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY {
        @Override
        String getQuoteHtml(Context context, MailBodyProvider original) {
            return "<div>" + context.getString(R.string.reply_quote_header, formatDate(original.getDate()),
                    escape(original.getFrom())) + "</div><blockquote>" + toHtml(original.getBodyPlain()) + "</blockquote>";
        }
    },
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_FORWARD {
        @Override
        String getQuoteHtml(Context context, MailBodyProvider original) {
            return "<div>" + toHtml(context.getString(R.string.forward_quote_header, original.getFrom(),
                    formatDate(original.getDate()), original.getSubject(), original.getTo()))
                    + "</div><div>" + toHtml(original.getBodyPlain()) + "</div>";
        }
    };

    /**
     * The factory a queued mail names; a mail that names none was a new one.
     */
    public static HtmlBodyFactory get(String name) {
        return name == null ? NEW_MAIL_FRAGMENT : valueOf(name);
    }

    /**
     * The original as quoted below the body: nothing for a new mail.
     */
    String getQuoteHtml(Context context, MailBodyProvider original) {
        return "";
    }

    /**
     * The quoted original alone, as its web view below the form shows it.
     */
    public String getQuoteHtml(Context context, MailBodyProvider original, AttachMetadata attachMetadata) {
        return "<html><body>" + getQuoteHtml(context, original) + attachMetadata.html + "</body></html>";
    }

    /**
     * The body with the original quoted below it, when there is one.
     */
    public String getBodyHtml(Context context, BodyOptions options, String login, String body,
                              MailBodyProvider original, AttachMetadata attachMetadata, boolean withSignature) {
        return "<html><body><div>" + toHtml(body) + "</div>" + (original == null ? "" : "<br>" + getQuoteHtml(context, original))
                + attachMetadata.html + "</body></html>";
    }

    /**
     * The body with the quoted original appended as plain text, to edit it all in the form.
     */
    public String toEditableBody(Context context, MailBodyProvider original, String body, AttachMetadata attachMetadata) {
        String quote = Html.fromHtml(getQuoteHtml(context, original) + attachMetadata.html).toString();
        return quote.trim().isEmpty() ? body : body + "\n\n" + quote;
    }

    private static String toHtml(String plain) {
        return SendMailParamsMapper.create().toHtml(plain == null ? "" : plain);
    }

    private static String escape(String text) {
        return Html.escapeHtml(text == null ? "" : text);
    }

    private static String formatDate(long date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(date));
    }

    /**
     * How the body is built; the one way there is today.
     */
    public static class BodyOptions {
        public static BodyOptions create() {
            return new BodyOptions();
        }
    }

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

        /**
         * The metadata a queued mail keeps, its HTML; none for null.
         */
        public static AttachMetadata parse(String html) {
            return new AttachMetadata(html == null ? "" : html);
        }

        public String getHtml() {
            return html;
        }
    }
}
