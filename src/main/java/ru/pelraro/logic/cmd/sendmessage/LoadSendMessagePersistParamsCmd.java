/*
 * Base for commands that read queued outgoing mail. Subclasses pass their params, name the heavy
 * columns they need in getHeavyColumns, and call selectFirst with a where clause built on the DAO.
 * selectFirst selects every table column except the heavy ones not asked for, and returns the
 * match with the lowest id.
 */
package ru.pelraro.logic.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.cmd.database.DatabaseCommandBase;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;

/**
 * Reads queued outgoing mail on the database executor. A row is loaded with its light columns and
 * only the heavy columns that getHeavyColumns names.
 */
public abstract class LoadSendMessagePersistParamsCmd<T> extends DatabaseCommandBase<T, SendMessagePersistParamsImpl, Long> {

    protected LoadSendMessagePersistParamsCmd(Context context, T params) {
        super(context, SendMessagePersistParamsImpl.class, params);
    }

    @NonNull
    protected abstract List<SendMessageHeavyColumns> getHeavyColumns();

    /**
     * The first row in queue order (lowest id) that where matches, or null.
     */
    protected SendMessagePersistParamsImpl selectFirst(Dao<SendMessagePersistParamsImpl, Long> dao,
                                                       Where<SendMessagePersistParamsImpl, Long> where) throws SQLException {
        QueryBuilder<SendMessagePersistParamsImpl, Long> query = dao.queryBuilder();
        // Heavy columns that weren't asked for are left out of the SELECT, so those fields stay
        // unset on the returned mail.
        query.selectColumns(getColumns(dao));
        query.setWhere(where);
        return query.orderBy("id", true).queryForFirst();
    }

    private List<String> getColumns(Dao<SendMessagePersistParamsImpl, Long> dao) {
        List<String> columns = new ArrayList<>();
        // The cast relies on the DAO being ORMLite's BaseDaoImpl, which exposes the table's field
        // list.
        for (FieldType field : ((BaseDaoImpl<SendMessagePersistParamsImpl, Long>) dao).getTableInfo().getFieldTypes()) {
            columns.add(field.getColumnName());
        }
        for (SendMessageHeavyColumns heavy : SendMessageHeavyColumns.values()) {
            // getHeavyColumns is called once per heavy column. For example, with [HTML] only
            // plain_text is removed, and with an empty list both html and plain_text are removed.
            if (!getHeavyColumns().contains(heavy)) {
                columns.remove(heavy.getColumnName());
            }
        }
        return columns;
    }
}
