/*
 * Progress dialog that creates one folder on the server. newInstance stores the MailBoxFolder as a
 * Serializable argument. CreateFolderEvent passes it to the data manager's createFolder with
 * itself as the callback. Both callback outcomes end in onDone, which shows a message and closes
 * the dialog with a result code.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * Progress dialog that creates the folder stored in its arguments; it answers RESULT_OK when the
 * server made it and tells the user either way.
 */
public class CreateFolderProgress extends BaseProgressDialog {

    public static CreateFolderProgress newInstance(MailBoxFolder folder) {
        CreateFolderProgress dialog = new CreateFolderProgress();
        // Title 0, so only the folder creating message is shown.
        Bundle args = createProgressArguments(0, R.string.folder_creating_progress);
        args.putSerializable("extra_folder", folder);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onStartProgress() {
        runAccessEvent(new CreateFolderEvent(this));
    }

    /**
     * The message is shown before dismissal because getContext and getString need the attached
     * fragment; the code is RESULT_OK on success and RESULT_CANCELED on error.
     */
    private void onDone(int resultCode, int message) {
        ErrorReporter.from(getContext()).error().withMessage(getString(message)).show();
        dismissWithResult(resultCode);
    }

    private static class CreateFolderEvent extends FragmentAccessEvent<CreateFolderProgress, DataManager.CreateFolderCallback> {
        private static final long serialVersionUID = 2291517603410370981L;

        CreateFolderEvent(CreateFolderProgress owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // The folder is read back from the arguments, so it is the one given to newInstance,
            // also after recreation.
            MailBoxFolder folder = (MailBoxFolder) getOwnerOrThrow().getArguments().getSerializable("extra_folder");
            getDataManagerOrThrow().createFolder(handler, folder, this);
        }

        @NonNull
        @Override
        protected DataManager.CreateFolderCallback getCallHandler(@NonNull final CreateFolderProgress owner) {
            return new DataManager.CreateFolderCallback() {
                @Override
                public void onCreated() {
                    // A created folder answers RESULT_OK with its status message.
                    owner.onDone(Activity.RESULT_OK, R.string.create_folder_status_ok);
                }

                @Override
                public void onError() {
                    // A failure answers RESULT_CANCELED, so the target can tell it apart from
                    // success.
                    owner.onDone(Activity.RESULT_CANCELED, R.string.create_folder_status_error);
                }
            };
        }
    }
}
