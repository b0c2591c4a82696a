/*
 * Password dialog for a locked folder. newInstance stores the folder. The title is formatted with
 * the folder's name. onConfirm posts a FolderLoginEvent carrying the folder id and the typed text.
 * On success the event closes the dialog and answers OK. On error it only reports the message, so
 * the dialog stays open for another try.
 */
package ru.pelraro.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailBoxFolderLogin;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * Asks for a locked folder's password and sends it to the server. The server taking it closes the
 * dialog with OK; a refusal is told and the dialog stays; cancelling answers cancel.
 */
public class FolderLoginDialog extends EditTextDialog {

    public static FolderLoginDialog newInstance(MailBoxFolder folder) {
        FolderLoginDialog dialog = new FolderLoginDialog();
        // The title resource stored here is replaced on screen by getTitleText, which fills in the
        // folder name.
        Bundle args = createArguments(R.string.folder_password_title, R.string.folder_password_hint);
        args.putSerializable("extra_folder", folder);
        dialog.setArguments(args);
        return dialog;
    }

    private MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("extra_folder");
    }

    @Override
    public CharSequence getTitleText() {
        // The title resource takes the folder name as its format argument.
        return getString(R.string.folder_password_title, getFolder().getName());
    }

    @Override
    protected void onConfirm() {
        // The password is sent exactly as typed, without trimming, so leading and trailing spaces
        // count.
        startAccessEvent(new FolderLoginEvent(this,
                new MailBoxFolderLogin(getFolder().getId(), getEditText().getText().toString())));
    }

    @Override
    protected void onCancelClicked() {
        // Cancel closes the dialog and then sends the cancel result; both happen even if the state
        // was already saved.
        dismissAllowingStateLoss();
        sendCancelResult();
    }

    private static class FolderLoginEvent extends FragmentAccessEvent<FolderLoginDialog, DataManager.FolderLoginCallback> {
        private static final long serialVersionUID = -1544720815046914069L;
        /**
         * The login is kept in the event rather than read back from the field, so it goes along
         * wherever the event is serialized.
         */
        private final MailBoxFolderLogin folderLogin;

        FolderLoginEvent(FolderLoginDialog owner, MailBoxFolderLogin folderLogin) {
            super(owner);
            this.folderLogin = folderLogin;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            getDataManagerOrThrow().loginFolder(handler, folderLogin, this);
        }

        @NonNull
        @Override
        protected DataManager.FolderLoginCallback getCallHandler(@NonNull final FolderLoginDialog owner) {
            return new DataManager.FolderLoginCallback() {
                @Override
                public void onSuccess() {
                    // Success closes the dialog before answering OK to the target.
                    owner.dismissAllowingStateLoss();
                    owner.sendOkResult();
                }

                @Override
                public void onError(String message) {
                    // The server's message is shown when there is one, otherwise a generic failure
                    // text; the dialog is not dismissed, so the user can enter the password again.
                    ErrorReporter.from(owner.getContext()).error().withMessage(message != null ? message
                            : owner.getString(R.string.operation_unsuccess)).show();
                }
            };
        }
    }
}
