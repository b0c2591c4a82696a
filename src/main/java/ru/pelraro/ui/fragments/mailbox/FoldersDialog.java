package ru.pelraro.ui.fragments.mailbox;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.dialogs.FolderSelectionDialog;

/**
 * The account's folders from the local table to move mail to: all but the current folder (the
 * one the mail is in) and the folders the app makes up.
 */
public class FoldersDialog extends FolderSelectionDialog {

    public static FolderSelectionDialog newInstance(String account, int title, long currentFolderId) {
        FolderSelectionDialog dialog = new FoldersDialog();
        Bundle args = new Bundle();
        args.putString("account_name", account);
        args.putInt("title", title);
        args.putLong("folder_id", currentFolderId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected List<MailBoxFolder> getFolders() {
        List<MailBoxFolder> folders = new ArrayList<>();
        for (MailBoxFolder folder : CommonDataManager.from(getActivity()).getFolders(getArguments().getString("account_name"))) {
            if (folder.getId() != getArguments().getLong("folder_id") && !MailBoxFolder.isVirtual(folder.getId())) {
                folders.add(folder);
            }
        }
        return folders;
    }
}
