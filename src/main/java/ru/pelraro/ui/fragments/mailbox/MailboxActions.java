package ru.pelraro.ui.fragments.mailbox;

/**
 * The actions on a whole mailbox, such as emptying its Trash or Spam.
 */
public interface MailboxActions {

    /**
     * Hears of the mailbox actions.
     */
    interface MailboxActionListener {
    }
}
