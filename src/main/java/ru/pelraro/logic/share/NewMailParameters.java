package ru.pelraro.logic.share;

import java.util.List;

import ru.pelraro.logic.content.MailAttacheEntry;

/**
 * What a share intent brings to a new mail.
 */
public class NewMailParameters {
    private final List<MailAttacheEntry> attachments;

    public NewMailParameters(List<MailAttacheEntry> attachments) {
        this.attachments = attachments;
    }

    public List<MailAttacheEntry> getAttachments() {
        return attachments;
    }
}
