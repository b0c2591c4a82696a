package ru.pelraro.logic.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * Puts an edited queued mail back on the queue in the place of the row it was loaded from, QUEUED
 * now and without its old error; false, and the old row kept, when a local file it attaches is
 * gone. A row that was sent meanwhile is not brought back: the edited mail is queued anew.
 */
public class UpdateQueuedMessageCmd extends EnqueueMessageCmd {
    private final Context context;
    private final long id;

    public UpdateQueuedMessageCmd(Context context, long id, SendMessagePersistParamsImpl mail) {
        super(context, mail);
        this.context = context.getApplicationContext();
        this.id = id;
    }

    @Override
    protected Boolean onExecute(CommandParams selector) {
        if (!super.onExecute(selector)) {
            return false;
        }
        try {
            Dao<SendMessagePersistParamsImpl, Long> dao = MailContentProvider.getDao(context, SendMessagePersistParamsImpl.class);
            if (dao.deleteById(id) > 0) {
                dao.updateId(getParams(), id);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
