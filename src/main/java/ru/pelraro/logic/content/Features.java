package ru.pelraro.logic.content;

/**
 * Features the configuration turns on.
 */
public enum Features {
    /**
     * Scheduled send: the mail is delivered at a time the user picks.
     */
    SEND_LATER,
    /**
     * Attachments past the mail's size limit go as cloud links.
     */
    UNLIMITED_UPLOAD
}
