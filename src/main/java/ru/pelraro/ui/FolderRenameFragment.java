/*
 * Dialog for renaming a mail folder. The folder and a copy of the sibling folder list go into the
 * arguments, and onAttach restores the folder. createView pre-fills a single-line field capped at
 * 32 characters, and onConfirm validates the text before adding a RenameFolderProgress dialog.
 * buildDialog replaces the positive button's click handler once the dialog is shown, so a failed
 * check leaves the dialog open with an error reported.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.ui.dialogs.EditTextDialog;
import ru.pelraro.ui.dialogs.RenameFolderProgress;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;
import ru.pelraro.util.reporter.ErrorReporter;

public class FolderRenameFragment extends EditTextDialog {
    private  MailBoxFolder folder;

    public static FolderRenameFragment newInstance(MailBoxFolder folder, List<MailBoxFolder> list) {
        final FolderRenameFragment fragment = new FolderRenameFragment();
        fragment.setArguments(createArguments(folder, list));
        return fragment;
    }


    protected static Bundle createArguments(MailBoxFolder folder, List<MailBoxFolder> list) {
        // The message resource is 0. When folder is null neither the folder nor the list is
        // stored, so onAttach then reads null for the folder.
        final Bundle bundle = createArguments(R.string.edit_folder, 0);
        if(folder != null) {
            bundle.putSerializable("folder", folder);
            // Copied into an ArrayList so the value can be stored as a Serializable whatever List
            // implementation the caller passed.
            bundle.putSerializable("existFolders", new ArrayList<>(list));
        }
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle arguments = this.getArguments();
        this.folder = (MailBoxFolder) arguments.getSerializable("folder");
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View result = super.createView(inflater);
        // The 32-character limit applies while typing, so a longer name cannot be entered at all.
        getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        getEditText().setSingleLine(true);
        if(folder != null) {
            String name = folder.getName();
            getEditText().setText(name);
            // Puts the cursor after the existing text, e.g. at index 5 for "Inbox", so typing
            // appends to the current name.
            getEditText().setSelection(name.length());
        }
        return result;
    }

    @Override
    protected void onConfirm() {
        // Checks run in this order: empty text, an unchanged name (the dialog just closes, no
        // request), a name isNameTaken reports as used, then whitespace-only text. Only a changed,
        // non-blank, free name reaches the rename.
        String folderName = getEditText().getText().toString();
        if (TextUtils.isEmpty(folderName)) {
            showError(getString(R.string.folder_need_input_name));
        } else if (folder.getName().equals(folderName)) {
            dismissAllowingStateLoss();
        } else if (isNameTaken(folderName)) {
            showError(getString(R.string.folder_name_conflict, folderName));
        } else if(folderName.trim().isEmpty()) {
            // Whitespace-only input is cleared before the error, so the field is empty when the
            // user retries.
            getEditText().setText("");
            showError(getString(R.string.folder_need_input_name));
        } else {
            dismissAllowingStateLoss();
            // The folder instance is given the new name before it goes to RenameFolderProgress, so
            // the progress dialog works with the renamed folder.
            folder.setName(folderName);
            RenameFolderProgress progress = RenameFolderProgress.newInstance(folder);
            // Unlike the delete dialog, the request code here is always RENAME_FOLDER and is not
            // taken from this dialog's target request code.
            progress.setTarget(getTargetFragment(), RequestCode.RENAME_FOLDER);
            getFragmentManager().beginTransaction().add(progress, "rename_folder_dialog").commitAllowingStateLoss();
        }
    }

    private void showError(String errorMessage) {
        ErrorReporter.from(getContext())
                .error()
                .withMessage(errorMessage)
                .show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getActivity());
        builder.setTitle(getTitleText())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm();
                    }

                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelClicked();
            }
        }).setCancelable(true)
                .setView(createView(LayoutInflater.from(builder.getContext())));
        // The built dialog goes through buildDialog so the positive-button override can be
        // installed when the dialog shows.
        return buildDialog(builder.create());
    }

    private Dialog buildDialog(final AlertDialogBuilder dialogBuilder) {
        dialogBuilder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Replaces the default handler so the dialog stays open when validation fails
                dialogBuilder.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onConfirm();
                    }
                });
            }
        });
        return dialogBuilder.getDialog();
    }
}
