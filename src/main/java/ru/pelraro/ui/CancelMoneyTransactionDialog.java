package ru.pelraro.ui;

import android.os.Bundle;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.dialogs.TextResultDialog;

/**
 * Asks whether to call off the money transfer attached to the mail; yes has the transfer
 * cancelled on the server, then answers OK.
 */
public class CancelMoneyTransactionDialog extends TextResultDialog {

    public static CancelMoneyTransactionDialog newInstance(String transactionId, String mailType) {
        CancelMoneyTransactionDialog dialog = new CancelMoneyTransactionDialog();
        Bundle args = createArgumentsWithButtons(R.string.attach_send_money, R.string.cancel_transaction, R.string.yes, R.string.no);
        args.putString("transaction_id", transactionId);
        args.putString("mail_type", mailType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startDeleteProgress() {
        CommonDataManager.from(getContext()).cancelTransaction(getArguments().getString("transaction_id"), null);
        sendOkResult();
    }
}
