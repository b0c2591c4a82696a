package ru.pelraro.data.cmd.database;

import android.content.Context;

import ru.pelraro.data.entities.AttachMoney;

/**
 * Sets the state of the money attachments of a transaction.
 */
public class UpdateAttachMoneyInternalState extends UpdateAttachMoney<AttachMoney.State> {

    public UpdateAttachMoneyInternalState(Context context, UpdateAttachMoneyParams<AttachMoney.State> params) {
        super(context, params);
    }

    @Override
    protected String getColumnName() {
        return "state";
    }
}
