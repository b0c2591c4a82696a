/*
 * Confirms a mailbox clean in two steps, without the "show again" checkbox. OK sends an OK result
 * and then opens CleanFolderDialog for the same folder id that newInstance stored.
 */
package ru.pelraro.ui.dialogs;

import android.support.v4.app.FragmentManager;

import park.exchange.client.app.R;

public class CleanMailboxDialog extends RepeatableDialogBase {

    public static CleanMailboxDialog newInstance(long folderId) {
        CleanMailboxDialog dialog = new CleanMailboxDialog();
        dialog.setArguments(newBuilder()
                .setFolderId(folderId)
                .setTitle(R.string.mailbox_clean_dialog_text_part_1)
                .setMessage(R.string.mailbox_clean_dialog_text_part_2)
                .build());
        return dialog;
    }

    @Override
    protected void onConfirm() {
        sendOkResult();
        FragmentManager fm = getFragmentManager();
        // With no fragment manager, the OK result is still sent but the second dialog is skipped.
        if (fm != null) {
            long folderId = getArguments().getLong("folder_id");
            CleanFolderDialog.newInstance(folderId).show(fm, "clean_folder_dialog_tag");
        }
    }

    @Override
    public boolean shouldShowCheckbox() {
        return false;
    }
}
