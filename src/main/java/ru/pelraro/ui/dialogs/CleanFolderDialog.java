package ru.pelraro.ui.dialogs;

import android.os.Bundle;

/**
 * Empties a folder after the user confirmed it in CleanMailboxDialog; the folder's id is its
 * "folder_id" argument.
 */
public class CleanFolderDialog extends BaseDialogFragment {

    public static CleanFolderDialog newInstance(long folderId) {
        CleanFolderDialog dialog = new CleanFolderDialog();
        Bundle args = new Bundle();
        args.putLong("folder_id", folderId);
        dialog.setArguments(args);
        return dialog;
    }
}
