/*
 * Carries the attachments a share intent yields to a new mail, in a list of its own copied from
 * the caller's, so later changes to the caller's list do not reach it.
 */
package ru.pelraro.logic.share;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.logic.content.MailAttacheEntry;

/**
 * What a share intent brings to a new mail.
 */
public class NewMailParameters {
    private final ArrayList<MailAttacheEntry> attachments;

    public NewMailParameters(List<MailAttacheEntry> attachments) {
        this.attachments = new ArrayList<>(attachments);
    }

    public ArrayList<MailAttacheEntry> getAttachments() {
        return attachments;
    }
}
