package ru.pelraro.logic.cmd.sendmessage;

/**
 * Where a queued outgoing mail is: still being written (EDIT), waiting to go (QUEUED), or held
 * back by what its last attempt met.
 */
public enum SendMessageState {
    EDIT,
    QUEUED,
    /**
     * The attempt failed in the app itself.
     */
    SENDING_EXCEPTION_ERROR,
    /**
     * The server refused the mail as it is.
     */
    BAD_MESSAGE_ERROR,
    NO_AUTH_ERROR,
    SERVER_ERROR,
    /**
     * Queued too long ago to be sent without asking.
     */
    OUTDATED
}
