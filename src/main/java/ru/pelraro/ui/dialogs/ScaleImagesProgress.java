package ru.pelraro.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import park.exchange.client.app.R;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * Displays blocking indeterminate progress during image scaling stage.
 */
public class ScaleImagesProgress extends MessageProgressDialog {

    /**
     * Command holder, needed to be able to cancel execution.
     */
    private Cancellable command;

    /**
     * Creates a new display dialog.
     *
     * @param context context for retrieving string resources.
     * @return a new instance of progress display dialog.
     */
    public static ScaleImagesProgress newInstance(Context context) {
        ScaleImagesProgress dialog = new ScaleImagesProgress();
        String message = context.getString(R.string.send_mail_scale_image_attachments_progress);
        dialog.setArguments(createArguments(message));
        return dialog;
    }

    /**
     * Sets the command that is cancelled when the dialog is cancelled.
     *
     * @param command the command to cancel.
     */
    public void setCommand(Cancellable command) {
        this.command = command;
    }

    @Override
    protected LoadingDialog createDialog(Bundle savedInstanceState) {
        LoadingDialog dialog = super.createDialog(savedInstanceState);
        // Touching outside no longer cancels the dialog. Back still cancels it, because the parent
        // makes it cancelable.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The command may not be set yet if the user cancels before setCommand is called, hence
        // the null check.
        if (command != null) {
            command.cancel();
        }
    }
}
