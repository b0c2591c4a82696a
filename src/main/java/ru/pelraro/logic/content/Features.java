package ru.pelraro.logic.content;

/**
 * Features the configuration's "features" object turns on or off by their name; each has its
 * state for when the configuration does not name it.
 */
public enum Features {
    /**
     * Scheduled send: the mail is delivered at a time the user picks.
     */
    SEND_LATER(false),
    /**
     * Attachments past the mail's size limit go as cloud links.
     */
    UNLIMITED_UPLOAD(false),
    /**
     * Saving attachments to the mailbox's cloud.
     */
    SAVE_TO_CLOUD(true);

    private final boolean enabledByDefault;

    Features(boolean enabledByDefault) {
        this.enabledByDefault = enabledByDefault;
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }
}
