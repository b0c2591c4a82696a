package ru.pelraro.ui.presentation;

import ru.pelraro.ui.fragments.mailbox.MailboxLifecycleHelper;

/**
 * Confirms an operation on chosen mail, offering to remove the senders' other mail with it.
 */
public interface OperationConfirmPresenter extends MailboxLifecycleHelper.Presenter {

    /**
     * Tells what the operation will do and counts the senders' other mail.
     */
    void start();

    void onConfirm(boolean removeOthers);

    void onCancel();

    interface OperationConfirmView {
        void showMessagesWillMoveToSpam(String[] senders);

        void showRemoveCounts(int messagesCount, int sendersCount);

        /**
         * The counting ended without anything to offer.
         */
        void hideProgress();

        void confirmAndDismiss();

        void dismissWithCancel();

        void showOperationError();
    }
}
