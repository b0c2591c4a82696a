package ru.pelraro.logic.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.json.JSONException;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.server.SendMessageCommand;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.attachments.UploadAttachments;
import ru.pelraro.logic.cmd.sendmessage.SelectFirstSendMessagePersistParamsCmd;
import ru.pelraro.logic.cmd.sendmessage.SendMessageState;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandParams;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.network.NetworkCommand;
import ru.pelraro.network.NetworkCommandStatus;

/**
 * The queue of outgoing mail: a mail queued longer than the configured limit is held back as
 * OUTDATED until the user has it sent anyway or deleted. Sending posts each queued mail to the
 * server; a sent mail leaves the queue, one that failed stays queued. start sends the queue in
 * order, first mail first: a mail the server refused stays with the state of its error, and the
 * sending stops there until the next start.
 */
public class SendMailService extends CommandGroup {
    private final Context context;
    /**
     * Sending the queue first mail first: each sent mail brings the next.
     */
    private boolean inOrder;

    private SendMailService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sends the queue, beginning with its first mail; the mail just queued is among them.
     */
    public static ObservableCommand<Object> start(Context context, SendMessagePersistParamsImpl queued) {
        SendMailService service = new SendMailService(context);
        service.inOrder = true;
        service.addCommand(new SelectFirstSendMessagePersistParamsCmd(context));
        return service.execute(ArbiterProvider.getArbiter(context));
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
                int deleted = dao.delete(dao.queryForEq("state", SendMessageState.OUTDATED));
                queueChanged(context);
                return deleted;
            }
        }.execute(ArbiterProvider.getArbiter(context));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <R> R onExecuteCommand(BaseCommand<?, R> command, CommandParams selector) {
        R result = super.onExecuteCommand(command, selector);
        if (command instanceof SelectFirstSendMessagePersistParamsCmd) {
            List<SendMessagePersistParamsImpl> first = ((SelectFirstSendMessagePersistParamsCmd) command).getResult().getItems();
            if (first != null && !first.isEmpty()) {
                addCommand(new UploadAttachments(context, first.get(0)));
            }
        } else if (command instanceof QueueCommand) {
            for (SendMessagePersistParamsImpl mail : (List<SendMessagePersistParamsImpl>) result) {
                addCommand(new UploadAttachments(context, mail));
            }
        } else if (command instanceof UploadAttachments) {
            UploadAttachments upload = (UploadAttachments) command;
            if (ServerCommand.statusOK(result)) {
                addCommand(new SendMessageCommand(context, upload.getMail(), upload.getAttachmentIds(), upload.getCloudLinks()));
            } else {
                failed(upload.getMail(), (CommandStatus<?>) result);
            }
        } else if (command instanceof SendMessageCommand) {
            SendMessagePersistParamsImpl mail = ((SendMessageCommand) command).getParams().getMail();
            try {
                Dao<SendMessagePersistParamsImpl, Long> dao = MailContentProvider.getDao(context, SendMessagePersistParamsImpl.class);
                if (ServerCommand.statusOK(result)) {
                    dao.delete(mail);
                    queueChanged(context);
                    if (inOrder) {
                        addCommand(new SelectFirstSendMessagePersistParamsCmd(context));
                    }
                } else {
                    failed(mail, (CommandStatus<?>) result);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /**
     * Sending the queue in order, a failed mail takes the state of its error and stops the queue.
     */
    private void failed(SendMessagePersistParamsImpl mail, CommandStatus<?> status) {
        if (inOrder) {
            mail.setState(errorState(status));
            mail.setErrorMessage(errorMessage(status));
            try {
                MailContentProvider.getDao(context, SendMessagePersistParamsImpl.class).update(mail);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            queueChanged(context);
        }
    }

    /**
     * Tells the data manager's observers (the drawer, the Outbox list) on the main thread that the
     * queue changed.
     */
    private static void queueChanged(Context context) {
        MailboxCommandHost.mainThread().execute(CommonDataManager.from(context)::notifyObservers);
    }

    /**
     * The state a failed mail keeps, by how it failed.
     */
    private static SendMessageState errorState(CommandStatus<?> status) {
        if (status instanceof NetworkCommandStatus.BAD_REQUEST) {
            return SendMessageState.BAD_MESSAGE_ERROR;
        } else if (status instanceof NetworkCommandStatus.NO_AUTH) {
            return SendMessageState.NO_AUTH_ERROR;
        } else if (status instanceof NetworkCommandStatus.SERVER_ERROR) {
            return SendMessageState.SERVER_ERROR;
        }
        return SendMessageState.SENDING_EXCEPTION_ERROR;
    }

    /**
     * The server's "error" text, when it sent one.
     */
    private static String errorMessage(CommandStatus<?> status) {
        Object data = status.getData();
        try {
            return data instanceof NetworkCommand.Response ? ((NetworkCommand.Response) data).getJson().optString("error", null) : null;
        } catch (JSONException e) {
            return null;
        }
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
