/*
 * Loads one queued mail by primary key through the DAO, selecting every column. When the mail is
 * found, it is written back with state EDIT before being returned. Runs on the DATABASE executor;
 * a missing row returns null, and a database error becomes an IllegalStateException.
 */
package ru.pelraro.logic.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * One queued mail with all its columns, by its id, taken off sending (EDIT) while it is edited;
 * null when it is no longer on the queue.
 */
public class LoadQueuedMessageCmd extends BaseCommand<Long, SendMessagePersistParamsImpl> {
    private final Context context;

    public LoadQueuedMessageCmd(Context context, long id) {
        super(id);
        this.context = context.getApplicationContext();
    }

    @Override
    protected SendMessagePersistParamsImpl onExecute(CommandParams selector) {
        try {
            Dao<SendMessagePersistParamsImpl, Long> dao = MailContentProvider.getDao(context, SendMessagePersistParamsImpl.class);
            SendMessagePersistParamsImpl mail = dao.queryForId(getParams());
            if (mail != null) {
                // The EDIT state is written to the row, not only to the object, so the stored mail
                // is no longer QUEUED until UpdateQueuedMessageCmd queues it again.
                mail.setState(SendMessageState.EDIT);
                dao.update(mail);
            }
            return mail;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams selector) {
        return selector.getSingleCommandExecutor("DATABASE");
    }
}
