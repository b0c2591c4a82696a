/*
 * Builds one upload command per non-cloud attachment of a queued mail and runs them in order
 * through the command group, gathering server ids and cloud links as each finishes. The
 * constructor either restores those lists from the mail's stored JSON and adds no commands, or
 * walks the attachments: cloud entries are linked at once by their URI, and others queue an upload
 * and add their size to the total. After the first failure, onExecuteCommand skips every later
 * command. onExecutionComplete saves the lists to the mail only when nothing failed, then sets the
 * group's result.
 */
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
import ru.pelraro.logic.content.ProgressDetachable;
import ru.pelraro.logic.content.UploadType;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandParams;
import ru.pelraro.mailbox.cmd.CommandStatus;

/**
 * Uploads a queued mail's attachments before the mail is sent, one after another: the mail's own
 * go into its attachments, CLOUD ones into the cloud, a file already in the cloud keeps its link.
 * The result is the first failed upload's status, or OK with the uploaded ids and the cloud links,
 * which the mail then keeps: a mail uploaded once isn't uploaded again. The progress hears of each
 * file before and after it goes.
 */
public class UploadAttachments extends CommandGroup {
    private final SendMessagePersistParamsImpl mail;
    private final ProgressDetachable<?, Progress> progress;
    /**
     * attachments holds the data each OK non-cloud upload returned, and cloudLinks holds name/url
     * objects. Both are replaced by the stored arrays when the mail already has them.
     */
    private JSONArray attachments = new JSONArray();
    private JSONArray cloudLinks = new JSONArray();
    private CommandStatus<?> failure;
    private long done;
    private long total;

    public UploadAttachments(Context context, SendMessagePersistParamsImpl mail) {
        this(context, mail, null);
    }

    public UploadAttachments(Context context, SendMessagePersistParamsImpl mail, ProgressDetachable<?, Progress> progress) {
        this.mail = mail;
        this.progress = progress;
        // This class stores the value only after a run without failure, so the saved arrays are
        // reused and no upload command is added. A stored string lacking either key throws.
        if (mail.getUploadedAttachments() != null) {
            try {
                JSONObject uploaded = new JSONObject(mail.getUploadedAttachments());
                attachments = uploaded.getJSONArray("attachments");
                cloudLinks = uploaded.getJSONArray("links");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        for (MailAttacheEntry entry : mail.createAttachmentsEditor().getAttachments()) {
            if (entry instanceof MailAttacheEntryCloud) {
                link(entry, entry.getUri());
            } else {
                addCommand(new UploadAttachmentCommand(context, mail.getLogin(), entry));
                // Only uploaded files count toward total. For example, a 2 MB file plus a cloud
                // link give a total of 2 MB, so done reaches total when the last upload ends.
                total += entry.getFileSizeInBytes();
            }
        }
    }

    @Override
    protected <R> R onExecuteCommand(BaseCommand<?, R> command, CommandParams selector) {
        // After a failure, the remaining commands return null without running and without reports,
        // so done stops short of total.
        if (failure != null) {
            return null;
        }
        MailAttacheEntry entry = ((UploadAttachmentCommand) command).getEntry();
        report(entry.getTitle());
        R status = super.onExecuteCommand(command, selector);
        // done grows by the file size whether or not the upload succeeded, so the second report
        // shows the file as passed even when it failed.
        done += entry.getFileSizeInBytes();
        report(entry.getTitle());
        if (!ServerCommand.statusOK(status)) {
            failure = (CommandStatus<?>) status;
        } else if (entry.getUploadType() == UploadType.CLOUD) {
            // A CLOUD upload's data is taken as the link URL and stored like a file already in the
            // cloud. Any other upload's data goes into attachments as it is.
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

    private void report(String fileName) {
        if (progress != null) {
            progress.updateProgress(new Progress(fileName, done, total));
        }
    }

    @Override
    protected void onExecutionComplete() {
        if (failure == null) {
            try {
                mail.setUploadedAttachments(new JSONObject().put("attachments", attachments).put("links", cloudLinks).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // The first failure's status becomes the group result. Otherwise OK carries this group,
        // from which getAttachmentIds and getCloudLinks give the collected arrays.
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

        /**
         * A mail with only cloud links, or only empty files, has a total of 0, and hasTotal lets
         * the listener know there is no byte count to show.
         */
        public boolean hasTotal() {
            return total > 0;
        }

        public long getTotal() {
            return total;
        }
    }
}
