/*
 * Runs the spam confirmation dialog through two access events performed by the lifecycle helper on
 * behalf of the host fragment. start shows the chosen senders and sends CountEvent, whose counts
 * reach the view; onConfirm sends SpamEvent once, and its success or error reaches the view. Each
 * event reaches the presenter through its transient field and answers through the callback from
 * getCallHandler. The confirmed flag is saved and restored with the instance state.
 */
package ru.pelraro.ui.presentation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.SelectionEditorFactory;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.EditOperation;
import ru.pelraro.ui.fragments.mailbox.MailboxLifecycleHelper;

/**
 * Confirms the spam operation: the chosen mail goes to Spam with its senders' later mail, and, if
 * asked, their other mail (only their newsletters when so configured) is removed. The accesses
 * belong to the host fragment, so their answers reach the view only while the dialog is there;
 * confirming twice sends the operation once.
 */
public class OperationConfirmPresenterImpl implements OperationConfirmPresenter {
    private final CommonDataManager dataManager;
    private final OperationConfirmView view;
    private final EditOperation operation;
    private final MailboxLifecycleHelper lifecycleHelper;
    private final Fragment host;
    private final boolean newslettersOnly;
    /**
     * Raised on the first confirm and restored from saved state, so a repeated confirm, even after
     * the presenter is recreated, sends nothing.
     */
    private boolean confirmed;

    public OperationConfirmPresenterImpl(CommonDataManager dataManager, OperationConfirmView view, EditOperation operation,
                                         MailboxLifecycleHelper lifecycleHelper, Fragment host, boolean newslettersOnly) {
        this.dataManager = dataManager;
        this.view = view;
        this.operation = operation;
        this.lifecycleHelper = lifecycleHelper;
        this.host = host;
        this.newslettersOnly = newslettersOnly;
    }

    private SelectionEditorFactory getSelection() {
        // Assumes the operation was built with a SelectionEditorFactory; it supplies both the
        // senders shown and the selection sent to the data manager.
        return (SelectionEditorFactory) operation.getEditorFactory();
    }

    @Override
    public void start() {
        view.showMessagesWillMoveToSpam(getSelection().getSenders());
        // Counting runs as an access event tied to the host fragment; its result comes back
        // through CountEvent's call handler.
        lifecycleHelper.perform(new CountEvent(host, this));
    }

    @Override
    public void onConfirm(boolean removeOthers) {
        if (!confirmed) {
            // The flag is raised before the event is performed, so a second tap while it runs is
            // ignored.
            confirmed = true;
            lifecycleHelper.perform(new SpamEvent(host, this, removeOthers));
        }
    }

    @Override
    public void onCancel() {
        view.dismissWithCancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same key is read back in onRestoreInstanceState; the two must match.
        outState.putBoolean("operation_confirmed", confirmed);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        confirmed = savedInstanceState.getBoolean("operation_confirmed");
    }

    private static class CountEvent extends FragmentAccessEvent<Fragment, DataManager.SpamCountsCallback> {
        private static final long serialVersionUID = 1862043245232785442L;
        /**
         * The event is serializable, so the presenter is transient and is not carried across
         * serialization.
         */
        private final transient OperationConfirmPresenterImpl presenter;

        CountEvent(Fragment host, OperationConfirmPresenterImpl presenter) {
            super(host);
            this.presenter = presenter;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // Uses the data manager from getDataManagerOrThrow, not the presenter's own, and
            // passes the same newslettersOnly flag that the removal later gets.
            getDataManagerOrThrow().countSpamSendersMail(handler, presenter.getSelection(), presenter.newslettersOnly, this);
        }

        @NonNull
        @Override
        protected DataManager.SpamCountsCallback getCallHandler(@NonNull Fragment owner) {
            return new DataManager.SpamCountsCallback() {
                @Override
                public void onCounted(int messagesCount, int sendersCount) {
                    // With no other mail there is nothing to offer, so the view only hides the
                    // progress, as on error; 12 messages from 3 senders show both numbers.
                    if (messagesCount > 0) {
                        presenter.view.showRemoveCounts(messagesCount, sendersCount);
                    } else {
                        presenter.view.hideProgress();
                    }
                }

                @Override
                public void onError() {
                    presenter.view.hideProgress();
                }
            };
        }
    }

    private static class SpamEvent extends FragmentAccessEvent<Fragment, DataManager.EditMessagesCallback> {
        private static final long serialVersionUID = -4660519470262424113L;
        private final transient OperationConfirmPresenterImpl presenter;
        private final boolean removeOthers;

        SpamEvent(Fragment host, OperationConfirmPresenterImpl presenter, boolean removeOthers) {
            super(host);
            this.presenter = presenter;
            this.removeOthers = removeOthers;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // Moves the selection to spam; the trailing name and value pairs pass the removal
            // choice and the newsletters-only flag.
            presenter.dataManager.editMessages(handler, presenter.getSelection(), "spam", this,
                    "remove", removeOthers, "newsletters_only", presenter.newslettersOnly);
        }

        @NonNull
        @Override
        protected DataManager.EditMessagesCallback getCallHandler(@NonNull Fragment owner) {
            return new DataManager.EditMessagesCallback() {
                @Override
                public void onDone() {
                    presenter.view.confirmAndDismiss();
                }

                @Override
                public void onError() {
                    // On error the view reports the failure instead of closing as confirmed.
                    presenter.view.showOperationError();
                }
            };
        }
    }
}
