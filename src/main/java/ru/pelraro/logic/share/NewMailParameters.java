package ru.pelraro.logic.share;

import java.util.ArrayList;

import ru.pelraro.logic.content.MailAttacheEntry;

/**
 * What another app hands over for a new mail.
 */
public class NewMailParameters {
    private final ArrayList<MailAttacheEntry> attachments;

    public NewMailParameters(ArrayList<MailAttacheEntry> attachments) {
        this.attachments = attachments;
    }

    public ArrayList<MailAttacheEntry> getAttachments() {
        return attachments;
    }
}
