/*
 * Base for folder pickers. A subclass supplies the folders through getFolders. onCreateDialog
 * lists their names under the "title" resource, and a tap sends RESULT_OK with the chosen folder's
 * id and name.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;

/**
 * Lists folders under the "title" argument; the picked one answers RESULT_OK with its server id
 * in "folder_id" and its name in "folder_name".
 */
public abstract class FolderSelectionDialog extends BaseDialogFragment {

    /**
     * The folders offered, in the order shown.
     */
    protected abstract List<MailBoxFolder> getFolders();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is final so the click listener can read it; names are added in the same order,
        // so the tapped position indexes both lists.
        final List<MailBoxFolder> folders = getFolders();
        List<String> names = new ArrayList<>();
        for (MailBoxFolder folder : folders) {
            names.add(folder.getName());
        }
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getActivity());
        // "title" is read as a string resource id.
        builder.setTitle(getArguments().getInt("title"));
        builder.setAdapter(new ArrayAdapter<>(builder.getContext(), android.R.layout.simple_list_item_1, names),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is built from the folder at the tapped position, not from the
                        // shown name.
                        sendResult(Activity.RESULT_OK, new Intent()
                                .putExtra("folder_id", folders.get(which).getId())
                                .putExtra("folder_name", folders.get(which).getName()));
                    }
                });
        // The builder wraps the platform dialog, and getDialog returns the Dialog the fragment
        // shows.
        return builder.create().getDialog();
    }
}
