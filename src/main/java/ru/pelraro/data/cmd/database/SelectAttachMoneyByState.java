/*
 * Queries the money attachment table on the database executor for rows whose state column equals
 * the given state, and returns all of them.
 */
package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.data.entities.AttachMoney;

/**
 * Reads the money attachments in one state.
 */
public class SelectAttachMoneyByState extends DatabaseCommandBase<AttachMoney.State, AttachMoney, Integer> {

    public SelectAttachMoneyByState(Context context, AttachMoney.State state) {
        super(context, AttachMoney.class, state);
    }

    @Override
    public CommandResults.ListResult<AttachMoney, Integer> performQuery(Dao<AttachMoney, Integer> dao) throws SQLException {
        List<AttachMoney> items = dao.queryForEq("state", getParams());
        // The count equals the number of rows read, so an empty match gives an empty list and
        // zero.
        return new CommandResults.ListResult<>(items, items.size());
    }
}
