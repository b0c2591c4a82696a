/*
 * Confirmation dialog whose positive answer finishes the host activity and whose negative answer
 * does nothing.
 */
package ru.pelraro.ui.dialogs;

import park.exchange.client.app.R;

public class FinishActivityDialog extends ConfirmDialog {
    @Override
    void onPositive() {
        getActivity().finish();
    }

    @Override
    int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    int getMessageRes() {
        return R.string.mailbox_create_new_cancel_confirm;
    }

    @Override
    void onNegative() {

    }
}
