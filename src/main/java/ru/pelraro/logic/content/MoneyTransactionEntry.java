package ru.pelraro.logic.content;

import android.text.TextUtils;

import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.ui.fragments.AttachMoneyViewModel;
import ru.pelraro.ui.fragments.adapter.AttachAdapterItem;

/**
 * A money transfer in a mail's attachment list. It takes no room in the mail.
 */
public class MoneyTransactionEntry implements AttachAdapterItem, AttachMoneyViewModel {
    private static final long serialVersionUID = 1L;

    private final String transactionId;
    private final AttachMoney.State state;

    public MoneyTransactionEntry(AttachMoney money) {
        transactionId = money.getTransactionId();
        state = money.getState();
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * The payment service opened a transaction for it on the server.
     */
    public boolean isStarted() {
        return !TextUtils.isEmpty(transactionId);
    }

    @Override
    public boolean isInvalid() {
        return !isStarted() || state != AttachMoney.State.ATTACHED;
    }

    @Override
    public String getTitle() {
        return transactionId;
    }

    @Override
    public long getFileSizeInBytes() {
        return 0;
    }
}
