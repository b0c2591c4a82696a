package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * A dialog fragment that shows a spinner with a line of text while work runs; cancelling it is
 * told through notifyCancelled.
 */
public abstract class BaseProgressDialog2 extends BaseDialogFragment {

    protected abstract LoadingDialog createDialog(Bundle savedInstanceState);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancelled();
    }

    protected void notifyCancelled() {
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }
}
