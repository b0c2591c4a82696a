package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * A command on one table of the mail database: performQuery does its work with the table's DAO on
 * the database executor, which runs one command at a time. A failing query fails the command.
 */
public abstract class DatabaseCommandBase<P, T, ID> extends BaseCommand<P, CommandResults.ListResult<T, ID>> {
    private final Context context;
    private final Class<T> entity;

    protected DatabaseCommandBase(Context context, Class<T> entity, P params) {
        super(params);
        this.context = context;
        this.entity = entity;
    }

    public Context getContext() {
        return context;
    }

    public abstract CommandResults.ListResult<T, ID> performQuery(Dao<T, ID> dao) throws SQLException;

    @Override
    protected CommandResults.ListResult<T, ID> onExecute(CommandParams selector) {
        try {
            return performQuery(MailContentProvider.<T, ID>getDao(context, entity));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams selector) {
        return selector.getSingleCommandExecutor("DATABASE");
    }
}
