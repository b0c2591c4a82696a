/*
 * Wraps the LoadingDialog that a subclass creates in onCreateDialog and passes message and
 * progress updates on to it. Cancellation is reported through the notifyCancelled hook.
 */
package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * A dialog fragment around a LoadingDialog, whose message and progress its owner updates while
 * the work runs; cancelling it tells the subclass.
 */
public abstract class BaseLoadingDialog extends BaseDialogFragment {

    protected abstract LoadingDialog createDialog(Bundle savedInstanceState);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs after the framework's own cancel handling; subclasses override notifyCancelled to
        // stop their work.
        notifyCancelled();
    }

    protected void notifyCancelled() {
    }

    public boolean isVisibleNow() {
        // False before the dialog is created and once it is hidden.
        return getDialog() != null && getDialog().isShowing();
    }

    private LoadingDialog getLoadingDialog() {
        // The cast holds because onCreateDialog returns the LoadingDialog from createDialog; the
        // setters below need that dialog to exist.
        return (LoadingDialog) getDialog();
    }

    public TextView getMessageView() {
        return getLoadingDialog().getTextView();
    }

    public void setMessage(CharSequence message) {
        getLoadingDialog().setText(message);
    }

    public void setProgress(int progress) {
        getLoadingDialog().setProgress(progress);
    }

    public void setMax(int max) {
        getLoadingDialog().setMax(max);
    }
}
