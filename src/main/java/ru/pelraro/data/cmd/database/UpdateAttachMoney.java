package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.data.entities.AttachMoney;

/**
 * Sets one column of the money attachments of a transaction; the count is the rows changed.
 */
public abstract class UpdateAttachMoney<T> extends DatabaseCommandBase<UpdateAttachMoney.UpdateAttachMoneyParams<T>, AttachMoney, Integer> {

    protected UpdateAttachMoney(Context context, UpdateAttachMoneyParams<T> params) {
        super(context, AttachMoney.class, params);
    }

    /**
     * The column that takes the value.
     */
    protected abstract String getColumnName();

    @Override
    public CommandResults.ListResult<AttachMoney, Integer> performQuery(Dao<AttachMoney, Integer> dao) throws SQLException {
        UpdateBuilder<AttachMoney, Integer> update = dao.updateBuilder();
        update.updateColumnValue(getColumnName(), getParams().value);
        update.where().eq("transaction_id", getParams().transactionId);
        return new CommandResults.ListResult<>(update.update());
    }

    /**
     * The transaction whose attachments change, and the new value.
     */
    public static class UpdateAttachMoneyParams<T> {
        private final String transactionId;
        private final T value;

        public UpdateAttachMoneyParams(String transactionId, T value) {
            this.transactionId = transactionId;
            this.value = value;
        }
    }
}
