package ru.pelraro.logic.content;

/**
 * What a screen asks whether a mailbox may do.
 */
public enum AccessRequest {
    /**
     * Restoring access to the account by a code, through the page the configuration links to.
     */
    RESTORE_BY_CODE,
    /**
     * Notification filters beyond the folders': social networks and services.
     */
    PUSH_FILTERS,
    /**
     * Saving attachments to the mailbox's cloud.
     */
    SAVE_TO_CLOUD
}
