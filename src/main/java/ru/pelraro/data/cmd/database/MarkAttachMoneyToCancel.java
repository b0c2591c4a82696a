/*
 * The constructor builds the row to insert from the arguments. performQuery looks up the table by
 * transaction id and either creates that row or updates the state column of every matching row. It
 * returns the number of rows inserted or changed.
 */
package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.data.entities.AttachMoney;

/**
 * Marks the transaction's money attachments TO_CANCEL; one the table doesn't hold yet is added,
 * for the account given, so that it is cancelled too.
 */
public class MarkAttachMoneyToCancel extends DatabaseCommandBase<AttachMoney, AttachMoney, Integer> {

    public MarkAttachMoneyToCancel(Context context, String transactionId, String account) {
        super(context, AttachMoney.class, new AttachMoney(transactionId, account, AttachMoney.State.TO_CANCEL));
    }

    @Override
    public CommandResults.ListResult<AttachMoney, Integer> performQuery(Dao<AttachMoney, Integer> dao) throws SQLException {
        String transactionId = getParams().getTransactionId();
        // No row yet matches this transaction, so the prepared row is inserted, and create gives
        // the inserted count.
        if (dao.queryForEq("transaction_id", transactionId).isEmpty()) {
            return new CommandResults.ListResult<>(dao.create(getParams()));
        }
        UpdateBuilder<AttachMoney, Integer> update = dao.updateBuilder();
        update.updateColumnValue("state", AttachMoney.State.TO_CANCEL);
        // Every row with this transaction id is updated, whatever account it holds.
        update.where().eq("transaction_id", transactionId);
        return new CommandResults.ListResult<>(update.update());
    }
}
