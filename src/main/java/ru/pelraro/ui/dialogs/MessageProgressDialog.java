package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import park.exchange.client.app.R;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * Displays blocking indeterminate progress dialog with a brief message.
 *
 * @see ScaleImagesProgress
 */
public class MessageProgressDialog extends BaseLoadingDialog {

    /**
     * Creates a new progress dialog instance with the message text.
     *
     * @param message the message text.
     * @return a new instance of progress display dialog with the specified message.
     */
    public static MessageProgressDialog newInstance(String message) {
        MessageProgressDialog dialog = new MessageProgressDialog();
        dialog.setArguments(createArguments(message));
        return dialog;
    }

    /**
     * Creates argument bundle using the given parameters.
     *
     * @param message the message text.
     * @return a new arguments bundle.
     */
    public static Bundle createArguments(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        return args;
    }

    @Override
    protected LoadingDialog createDialog(Bundle savedInstanceState) {
        // The dialog is cancelable by back and by touching outside. Subclasses may narrow this.
        LoadingDialog loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCancelable(true);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCanceledOnTouchOutside(true);
        applyMessage(loadingDialog);
        return loadingDialog;
    }

    @Override
    protected void notifyCancelled() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(RequestCode.CANCEL_LOADING.id(), Activity.RESULT_OK, null);
        }
    }

    private void applyMessage(LoadingDialog loadingDialog) {
        // Missing arguments or an empty message fall back to the R.string.loading text.
        if (getArguments() == null || TextUtils.isEmpty(getArguments().getString("message"))) {
            loadingDialog.setText(getResources().getText(R.string.loading));
        } else {
            loadingDialog.setText(getArguments().getString("message"));
        }
    }
}
