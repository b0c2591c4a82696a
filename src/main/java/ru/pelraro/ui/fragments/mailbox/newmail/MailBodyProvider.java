package ru.pelraro.ui.fragments.mailbox.newmail;

import java.io.Serializable;

/**
 * The original message a reply or forward quotes: who sent it to whom, when, its subject and
 * text. A queued reply or forward keeps it.
 */
public class MailBodyProvider implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String from;
    private final String to;
    private final String subject;
    private final long date;
    private final String bodyPlain;

    public MailBodyProvider(String from, String to, String subject, long date, String bodyPlain) {
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.date = date;
        this.bodyPlain = bodyPlain;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public long getDate() {
        return date;
    }

    public String getBodyPlain() {
        return bodyPlain;
    }
}
