/*
 * Checks that every local-file attachment of the mail still exists, then marks the mail QUEUED
 * with the current time and inserts it through the DAO on the executor named DATABASE. A missing
 * file returns false before anything is changed or stored. A database error becomes an unchecked
 * IllegalStateException.
 */
package ru.pelraro.logic.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * Stores a mail on the send queue, QUEUED now; false, and nothing stored, when a local file it
 * attaches is gone.
 */
public class EnqueueMessageCmd extends BaseCommand<SendMessagePersistParamsImpl, Boolean> {
    private final Context context;

    public EnqueueMessageCmd(Context context, SendMessagePersistParamsImpl mail) {
        super(mail);
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean onExecute(CommandParams selector) {
        SendMessagePersistParamsImpl mail = getParams();
        for (MailAttacheEntry entry : mail.createAttachmentsEditor().getAttachments()) {
            // Only local-file attachments are checked, and a path that names a folder fails too,
            // since isFile is false for it.
            if (entry instanceof MailAttacheEntryLocalFile && !new File(entry.getFilePath()).isFile()) {
                return false;
            }
        }
        mail.setState(SendMessageState.QUEUED);
        mail.setDate(System.currentTimeMillis());
        try {
            Dao<SendMessagePersistParamsImpl, Long> dao = MailContentProvider.getDao(context, SendMessagePersistParamsImpl.class);
            // create inserts a new row and ORMLite sets the generated id on the mail.
            // UpdateQueuedMessageCmd then moves that row to the old id.
            dao.create(mail);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams selector) {
        return selector.getSingleCommandExecutor("DATABASE");
    }
}
