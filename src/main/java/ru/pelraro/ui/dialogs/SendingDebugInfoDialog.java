/*
 * Progress dialog shown while debug information is collected for sending mail. Touching outside
 * does not cancel it, while a cancel such as a back press runs the cancel command if one was set.
 */
package ru.pelraro.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import park.exchange.client.app.R;

import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.uikit.dialog.LoadingDialog;

public class SendingDebugInfoDialog extends MessageProgressDialog {
    private Cancellable cancelCommand;

    public static SendingDebugInfoDialog newInstance(Context context) {
        SendingDebugInfoDialog fragment = new SendingDebugInfoDialog();
        fragment.setArguments(createArguments(context.getString(R.string.send_mail_collecting_debug_info)));
        return fragment;
    }

    public void setCancelCommand(Cancellable cancelCommand) {
        // The command must be set before the user cancels; otherwise a cancel calls nothing here.
        this.cancelCommand = cancelCommand;
    }

    @Override
    protected LoadingDialog createDialog(Bundle savedInstanceState) {
        LoadingDialog dialog = super.createDialog(savedInstanceState);
        // Only outside touches are blocked, so the back key can still cancel and reach onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelCommand != null) {
            cancelCommand.cancel();
        }
    }
}
