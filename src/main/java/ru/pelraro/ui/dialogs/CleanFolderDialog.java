/*
 * Progress dialog that empties one folder on the server. onStartProgress posts a CleanFolderEvent.
 * Its access reads the folder id from the arguments, looks the folder up through the data manager
 * and asks it to clean that folder, with the event itself as the callback. Both outcomes end in
 * onDone, which shows a message and closes the dialog without sending a result code.
 */
package ru.pelraro.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * Empties a folder after the user confirmed it in CleanMailboxDialog; the folder's id is its
 * "folder_id" argument. It shows its progress until the server answered, then tells the user.
 */
public class CleanFolderDialog extends BaseProgressDialog {

    public static CleanFolderDialog newInstance(long folderId) {
        CleanFolderDialog dialog = new CleanFolderDialog();
        // Title 0, so the dialog shows only the cleaning message.
        Bundle args = createProgressArguments(0, R.string.folder_cleaning_progress);
        args.putLong("folder_id", folderId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onStartProgress() {
        runAccessEvent(new CleanFolderEvent(this));
    }

    /**
     * Unlike dismissWithResult, nothing is sent to the target here; the dialog only closes, with
     * state loss allowed because the callback can arrive after the state was saved.
     */
    private void onDone(int message) {
        ErrorReporter.from(getContext()).error().withMessage(getString(message)).show();
        dismissAllowingStateLoss();
    }

    /**
     * A static nested class holds no hidden reference to the dialog; it reaches the dialog only
     * through the owner handed to its superclass, and its serialVersionUID keeps its serialized
     * form stable.
     */
    private static class CleanFolderEvent extends FragmentAccessEvent<CleanFolderDialog, DataManager.CleanFolderCallback> {
        private static final long serialVersionUID = -3719208473552918245L;

        CleanFolderEvent(CleanFolderDialog owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            long folderId = getOwnerOrThrow().getArguments().getLong("folder_id");
            // The same handler is used both to fetch the folder by id and to start cleaning it,
            // and the event passes itself as the callback that getCallHandler answers for.
            getDataManagerOrThrow().cleanFolder(handler, getDataManagerOrThrow().getFolder(handler, folderId), this);
        }

        @NonNull
        @Override
        protected DataManager.CleanFolderCallback getCallHandler(@NonNull final CleanFolderDialog owner) {
            // The handler is built around the owner passed in, so each outcome reaches the dialog
            // instance that is current at that moment.
            return new DataManager.CleanFolderCallback() {
                @Override
                public void onCleaned() {
                    owner.onDone(R.string.folder_clean_status_ok);
                }

                @Override
                public void onError() {
                    owner.onDone(R.string.folder_clean_status_error);
                }
            };
        }
    }
}
