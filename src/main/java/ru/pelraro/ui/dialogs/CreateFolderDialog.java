/*
 * Collects a new folder name in a text-input dialog, checks it, and on success closes itself and
 * hands a new folder to a progress dialog that creates it. The account name and a copy of the
 * existing folders are stored in the fragment arguments, so they survive recreation. The progress
 * dialog reports to this dialog's target fragment under the folder-creation request code.
 */
package ru.pelraro.ui.dialogs;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.ui.dialogs.EditTextDialog;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.reporter.ErrorReporter;

public class CreateFolderDialog extends EditTextDialog {

    public static CreateFolderDialog newInstance(String accountName, List<MailBoxFolder> folders) {
        CreateFolderDialog createFolderDialog = new CreateFolderDialog();
        Bundle arg = EditTextDialog.createArguments(R.string.add_folder, 0);
        arg.putString("account_name", accountName);
        // The list is copied into an ArrayList because putSerializable needs a Serializable value,
        // and the List interface itself is not one.
        ArrayList<MailBoxFolder> mailBoxFolders = new ArrayList<>(folders);
        arg.putSerializable("existFolders", mailBoxFolders);
        createFolderDialog.setArguments(arg);
        return createFolderDialog;
    }

    @Override
    protected void onConfirm() {
        String newFolderName = getEditText().getText().toString();
        // The checks run in a fixed order: empty text, then a name clash through isNameTaken, then
        // whitespace-only text. For input "   ", the clash check sees the raw string, and only the
        // third branch clears the field and asks for a name.
        if (TextUtils.isEmpty(newFolderName)) {
            showError(getString(R.string.folder_need_input_name));
        } else if (isNameTaken(newFolderName)) {
            showError(getString(R.string.folder_name_conflict, newFolderName));
        } else if (newFolderName.trim().isEmpty()) {
            getEditText().setText("");
            showError(getString(R.string.folder_need_input_name));
        } else {
            dismissAllowingStateLoss();
            // The name is read again from the field untrimmed, so any leading or trailing spaces
            // of a valid name are kept.
            MailBoxFolder newFolder = new MailBoxFolder(getEditText().getText().toString(), -1L);
            newFolder.setAccountName(getArguments().getString("account_name"));
            BaseProgressDialog createFolderProgress = CreateFolderProgress.newInstance(newFolder);
            // The progress dialog gets the same target fragment, so the creation result goes to
            // the fragment that opened this dialog.
            createFolderProgress.setTarget(getTargetFragment(), RequestCode.CREATE_FOLDER);
            getFragmentManager().beginTransaction().add(createFolderProgress, "create_folder_dialog").commitAllowingStateLoss();
        }
    }

    public void showError(String message) {
        ErrorReporter.from(getContext())
                .error()
                .withMessage(message)
                .show();
    }
}
