/*
 * Base for yes/no dialogs built with AlertDialogBuilder. Subclasses supply the title and message
 * resources and handle each button in onPositive and onNegative, which the button listeners call.
 * The abstract methods are package-private, so subclasses must live in this package.
 */
package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import park.exchange.client.app.R;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;

public abstract class ConfirmDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getActivity());
        builder.setTitle(getTitleRes());
        builder.setMessage(getMessageRes());
        // The button labels are resolved to strings here, while the title and message are passed
        // as resource ids.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onPositive();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onNegative();
            }
        });
        builder.applyButtonStyle();
        return builder.create().getDialog();
    }

    abstract int getTitleRes();

    abstract int getMessageRes();

    abstract void onPositive();

    abstract void onNegative();
}
