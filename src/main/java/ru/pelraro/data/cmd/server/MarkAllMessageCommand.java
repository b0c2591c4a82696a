/*
 * Sends the folder id, the unread flag from the MarkSyncOperation and the last-modified value.
 * Only after an OK answer does it update the local rows. It sets is_unread on all of the account's
 * messages in that folder with one UPDATE. When marking read, it also sets the folder's
 * unread_messages_count to 0.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import com.j256.ormlite.stmt.UpdateBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

import ru.pelraro.data.cmd.database.sync.MarkSyncOperation;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.ContentDataManager;

/**
 * Puts a mark on every message of a folder on the server, then on the folder's messages in the
 * local table; marking all read leaves the folder's unread counter at 0.
 */
public class MarkAllMessageCommand extends ServerCommand<MarkAllMessageCommand.Params, Void> {

    public MarkAllMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/folders/mark_all";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        // last_modified is the value the caller passed to markSyncOperation; this code does
        // nothing else with it.
        return new JSONObject().put("folder", getParams().folderId)
                .put("unread", getParams().operation.isUnread())
                .put("last_modified", getParams().lastModified);
    }

    @Override
    protected Void onResponseOk(Response response) {
        boolean unread = getParams().operation.isUnread();
        try {
            // A single UPDATE covers every message of the folder and account without loading the
            // rows.
            UpdateBuilder<MailMessage, Integer> messages = MailContentProvider.getMailsDao(getContext()).updateBuilder();
            messages.updateColumnValue("is_unread", unread);
            messages.where().eq("account", getParams().getLogin()).and().eq("mFolder", getParams().folderId);
            messages.update();
            // Only marking read gives a known counter value, which is 0. Marking unread leaves the
            // folder's count untouched.
            if (!unread) {
                UpdateBuilder<MailBoxFolder, Integer> folder = MailContentProvider.getFoldersDao(getContext()).updateBuilder();
                folder.updateColumnValue("unread_messages_count", 0);
                folder.where().eq("account", getParams().getLogin()).and().eq("_id", getParams().folderId);
                folder.update();
            }
        } catch (SQLException e) {
            // If the message update fails, the folder update is never reached; the error comes out
            // unchecked.
            throw new IllegalStateException(e);
        }
        return null;
    }

    public static class Params extends ServerCommandEmailParams {
        private final long folderId;
        private final long lastModified;
        private final MarkSyncOperation operation;

        /**
         * Private, so instances come only from markSyncOperation.
         */
        private Params(ContentDataManager mailboxContext, long folderId, long lastModified, MarkSyncOperation operation) {
            super(mailboxContext);
            this.folderId = folderId;
            this.lastModified = lastModified;
            this.operation = operation;
        }

        /**
         * Marks the folder's messages as the operation says; lastModified is the folder's state
         * the app knows from the server.
         */
        public static Params markSyncOperation(ContentDataManager mailboxContext, long folderId, long lastModified,
                                               MarkSyncOperation operation) {
            return new Params(mailboxContext, folderId, lastModified, operation);
        }
    }
}
