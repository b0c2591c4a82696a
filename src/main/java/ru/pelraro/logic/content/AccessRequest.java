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
     * The user's choice whether the account's personal data may be processed.
     */
    PERSONAL_DATA,
    /**
     * The user's consent to the account's newsletters.
     */
    NEWSLETTERS
}
