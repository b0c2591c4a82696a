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
     * Sending money with a mail.
     */
    MONEY_TRANSFER,
    /**
     * The account's names and avatar kept on the server.
     */
    USER_DATA
}
