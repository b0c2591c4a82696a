package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * A spinner dialog over a piece of work: the work starts once, when the dialog first comes up
 * (not again after recreation), and the dialog answers its target when the work is done. It can
 * be cancelled only when it has a cancel label.
 */
public class BaseProgressDialog extends BaseDialogFragment {

    protected static Bundle createProgressArguments(int cancelRes, int messageRes) {
        Bundle args = new Bundle();
        args.putInt("extra_cancel_res", cancelRes);
        args.putInt("extra_message_res", messageRes);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(getArguments().getInt("extra_cancel_res") != 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    protected LoadingDialog createDialog(Bundle savedInstanceState) {
        LoadingDialog dialog = new LoadingDialog(getActivity());
        dialog.setText(getString(getArguments().getInt("extra_message_res")));
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            onStartProgress();
        }
    }

    /**
     * Starts the work.
     */
    protected void onStartProgress() {
    }

    protected void runAccessEvent(AccessCallBack event) {
        ((BaseMailActivity) getActivity()).performAccessEvent(event);
    }
}
