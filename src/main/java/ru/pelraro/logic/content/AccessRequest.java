package ru.pelraro.logic.content;

import android.content.Context;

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
    USER_DATA,
    /**
     * The confirmation the configuration asks for before chosen mail is marked spam.
     */
    MARK_SPAM_CONFIRMATION,
    /**
     * The user's choice whether the account's personal data may be processed.
     */
    PERSONAL_DATA,
    /**
     * The user's consent to the account's newsletters.
     */
    NEWSLETTERS,
    /**
     * Saving attachments to the mailbox's cloud.
     */
    SAVE_TO_CLOUD;

    /**
     * What a spam confirmation depends on: whether the chosen mail holds newsletters.
     */
    public static class NewslettersParam {
        private final Context context;
        private final boolean hasNewsletters;

        public NewslettersParam(Context context, boolean hasNewsletters) {
            this.context = context;
            this.hasNewsletters = hasNewsletters;
        }

        public Context getContext() {
            return context;
        }

        public boolean hasNewsletters() {
            return hasNewsletters;
        }
    }
}
