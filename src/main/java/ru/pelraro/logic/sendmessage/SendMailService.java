package ru.pelraro.logic.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.server.SendMessageCommand;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandParams;
import ru.pelraro.mailbox.cmd.ObservableCommand;

/**
 * The queue of outgoing mail: a mail queued longer than the configured limit is held back as
 * OUTDATED until the user has it sent anyway or deleted. Sending posts each queued mail to the
 * server; a sent mail leaves the queue, one that failed stays queued.
 */
public class SendMailService extends CommandGroup {
    private final Context context;

    private SendMailService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Holds back the queued mail older than limitSeconds; the result is all the mail held back.
     */
    public static ObservableCommand<List<SendMessagePersistParamsImpl>> selectOutdatedMails(Context context, final long limitSeconds) {
        return new QueueCommand<List<SendMessagePersistParamsImpl>>(context) {
            @Override
            List<SendMessagePersistParamsImpl> run(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
                long queuedBefore = System.currentTimeMillis() - limitSeconds * 1000;
                for (SendMessagePersistParamsImpl mail : dao.queryForEq("state", SendMessageState.QUEUED)) {
                    if (mail.getDate() < queuedBefore) {
                        mail.setState(SendMessageState.OUTDATED);
                        dao.update(mail);
                    }
                }
                return dao.queryForEq("state", SendMessageState.OUTDATED);
            }
        }.execute(ArbiterProvider.getArbiter(context));
    }

    /**
     * Queues the held-back mail again, as queued now, and sends the queue.
     */
    public static ObservableCommand<Object> sendOutdatedMails(Context context) {
        SendMailService service = new SendMailService(context);
        service.addCommand(new QueueCommand<List<SendMessagePersistParamsImpl>>(context) {
            @Override
            List<SendMessagePersistParamsImpl> run(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
                for (SendMessagePersistParamsImpl mail : dao.queryForEq("state", SendMessageState.OUTDATED)) {
                    mail.setState(SendMessageState.QUEUED);
                    mail.setDate(System.currentTimeMillis());
                    dao.update(mail);
                }
                return dao.queryForEq("state", SendMessageState.QUEUED);
            }
        });
        return service.execute(ArbiterProvider.getArbiter(context));
    }

    /**
     * Deletes the held-back mail.
     */
    public static ObservableCommand<Integer> discardOutdatedMails(Context context) {
        return new QueueCommand<Integer>(context) {
            @Override
            Integer run(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
                return dao.delete(dao.queryForEq("state", SendMessageState.OUTDATED));
            }
        }.execute(ArbiterProvider.getArbiter(context));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <R> R onExecuteCommand(BaseCommand<?, R> command, CommandParams selector) {
        R result = super.onExecuteCommand(command, selector);
        if (command instanceof QueueCommand) {
            for (SendMessagePersistParamsImpl mail : (List<SendMessagePersistParamsImpl>) result) {
                addCommand(new SendMessageCommand(context, mail));
            }
        } else if (command instanceof SendMessageCommand && ServerCommand.statusOK(result)) {
            try {
                MailContentProvider.getDao(context, SendMessagePersistParamsImpl.class)
                        .delete(((SendMessageCommand) command).getParams().getMail());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /**
     * Work on the queue's table, on the database executor.
     */
    private abstract static class QueueCommand<R> extends BaseCommand<Void, R> {
        private final Context context;

        QueueCommand(Context context) {
            super(null);
            this.context = context.getApplicationContext();
        }

        abstract R run(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException;

        @Override
        protected R onExecute(CommandParams selector) {
            try {
                return run(MailContentProvider.<SendMessagePersistParamsImpl, Long>getDao(context, SendMessagePersistParamsImpl.class));
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected CodeExecutor selectCodeExecutor(CommandParams selector) {
            return selector.getSingleCommandExecutor("DATABASE");
        }
    }
}
