package ru.pelraro.ui.fragments.mailbox.newmail;

import java.util.List;

import ru.pelraro.utils.recipients.EmailToken;

/**
 * The recipients of a mail by field.
 */
public interface EmailFields {
    List<EmailToken> getTo();

    List<EmailToken> getCc();

    List<EmailToken> getBcc();
}
