package ru.pelraro.logic.cmd.attachments;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.cmd.server.UploadAttachmentCommand;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.MailAttacheEntryCloud;
import ru.pelraro.logic.content.UploadType;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandParams;
import ru.pelraro.mailbox.cmd.CommandStatus;

/**
 * Uploads a queued mail's attachments before the mail is sent, one after another: the mail's own
 * go into its attachments, CLOUD ones into the cloud, a file already in the cloud keeps its link.
 * The result is the first failed upload's status, or OK with the uploaded ids and the cloud links.
 */
public class UploadAttachments extends CommandGroup {
    private final SendMessagePersistParamsImpl mail;
    private final JSONArray attachments = new JSONArray();
    private final JSONArray cloudLinks = new JSONArray();
    private CommandStatus<?> failure;

    public UploadAttachments(Context context, SendMessagePersistParamsImpl mail) {
        this.mail = mail;
        for (MailAttacheEntry entry : mail.createAttachmentsEditor().getAttachments()) {
            if (entry instanceof MailAttacheEntryCloud) {
                link(entry, entry.getUri());
            } else {
                addCommand(new UploadAttachmentCommand(context, mail.getLogin(), entry));
            }
        }
    }

    @Override
    protected <R> R onExecuteCommand(BaseCommand<?, R> command, CommandParams selector) {
        if (failure != null) {
            return null;
        }
        R status = super.onExecuteCommand(command, selector);
        MailAttacheEntry entry = ((UploadAttachmentCommand) command).getEntry();
        if (!ServerCommand.statusOK(status)) {
            failure = (CommandStatus<?>) status;
        } else if (entry.getUploadType() == UploadType.CLOUD) {
            link(entry, (String) ((CommandStatus<?>) status).getData());
        } else {
            attachments.put(((CommandStatus<?>) status).getData());
        }
        return status;
    }

    private void link(MailAttacheEntry entry, String url) {
        try {
            cloudLinks.put(new JSONObject().put("name", entry.getTitle()).put("url", url));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onExecutionComplete() {
        setResult(failure != null ? failure : new CommandStatus.OK<>(this));
    }

    public SendMessagePersistParamsImpl getMail() {
        return mail;
    }

    public JSONArray getAttachmentIds() {
        return attachments;
    }

    public JSONArray getCloudLinks() {
        return cloudLinks;
    }

    /**
     * How far the upload is: the file being uploaded and the bytes done of the total.
     */
    public static class Progress {
        private final String fileName;
        private final long progress;
        private final long total;

        public Progress(String fileName, long progress, long total) {
            this.fileName = fileName;
            this.progress = progress;
            this.total = total;
        }

        public String getFileName() {
            return fileName;
        }

        public long getProgress() {
            return progress;
        }

        public boolean hasTotal() {
            return total > 0;
        }

        public long getTotal() {
            return total;
        }
    }
}
