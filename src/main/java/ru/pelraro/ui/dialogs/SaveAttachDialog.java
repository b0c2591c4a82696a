/*
 * Yes/no dialog that asks whether to save a file to the folder stored in its arguments. Yes
 * answers RESULT_OK with that folder under "EXT_FOLDER_FOR_SAVE"; No has no listener, so it closes
 * the dialog without sending a result.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import park.exchange.client.app.R;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;

/**
 * Asks whether to save the file to the folder; yes answers OK with the folder, as the folder
 * picker does ("EXT_FOLDER_FOR_SAVE").
 */
public class SaveAttachDialog extends BaseDialogFragment {

    public static SaveAttachDialog newInstance(String folder) {
        SaveAttachDialog dialog = new SaveAttachDialog();
        Bundle args = new Bundle();
        args.putString("folder", folder);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The folder is final so the button listener can send it back unchanged.
        final String folder = getArguments().getString("folder");
        return new AlertDialogBuilder.Builder(getActivity())
                .setMessage(getString(R.string.save_file_to_folder, folder))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same folder string given to newInstance is echoed in the result.
                        sendResult(Activity.RESULT_OK, new Intent().putExtra("EXT_FOLDER_FOR_SAVE", folder));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create().getDialog();
    }
}
