/*
 * Carries the To, Cc and Bcc lists from the form's fields to readers of EmailFields, such as
 * RecipientsValidator.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import java.util.List;

import ru.pelraro.utils.recipients.EmailToken;

/**
 * The recipients the form's fields hold.
 */
public class RecipientsHolder implements EmailFields {
    private final List<EmailToken> to;
    private final List<EmailToken> cc;
    private final List<EmailToken> bcc;

    /**
     * The lists are stored as given, not copied. None may be null, because RecipientsValidator
     * calls isEmpty on each.
     */
    public RecipientsHolder(List<EmailToken> to, List<EmailToken> cc, List<EmailToken> bcc) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
    }

    @Override
    public List<EmailToken> getTo() {
        return to;
    }

    @Override
    public List<EmailToken> getCc() {
        return cc;
    }

    @Override
    public List<EmailToken> getBcc() {
        return bcc;
    }
}
