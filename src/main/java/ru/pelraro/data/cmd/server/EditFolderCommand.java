/*
 * Posts the folder's id and name to a path that ends with the action from Params. On an OK answer,
 * a delete or clear also removes this account's local messages in that folder, while create and
 * rename touch no local table. The result is the answer's "id", falling back to the folder's own
 * id when the answer lacks it.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.impl.MailboxContextFactory;

/**
 * Changes a mailbox's folder on the server: creates, renames, deletes or empties it. A deleted or
 * emptied folder's messages go from the local table too; the folder list is reloaded after this
 * command.
 */
public class EditFolderCommand extends ServerCommand<EditFolderCommand.Params, Long> {

    public EditFolderCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/folders/" + getParams().action;
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        // Both fields are sent for every action, so a delete or clear sends the name too.
        return new JSONObject().put("folder", getParams().folder.getId()).put("name", getParams().folder.getName());
    }

    @Override
    protected Long onResponseOk(Response response) throws JSONException {
        long folderId = getParams().folder.getId();
        if (getParams().action.equals(Params.DELETE) || getParams().action.equals(Params.CLEAR)) {
            try {
                DeleteBuilder<MailMessage, Integer> delete = MailContentProvider.getMailsDao(getContext()).deleteBuilder();
                // Matching on the account as well as the folder id leaves other accounts' messages
                // in a folder with the same id untouched.
                delete.where().eq("account", getParams().getLogin()).and().eq("mFolder", folderId);
                delete.delete();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        // For example, an answer {"id":42} yields 42, and an answer without "id" yields the folder
        // id that was sent.
        return response.getJson().optLong("id", folderId);
    }

    public static class Params extends ServerCommandEmailParams {
        public static final String CREATE = "create";
        public static final String RENAME = "rename";
        public static final String DELETE = "delete";
        public static final String CLEAR = "clear";

        private final String action;
        private final MailBoxFolder folder;

        public Params(MailboxContextFactory mailboxContext, String action, MailBoxFolder folder) {
            super(mailboxContext);
            this.action = action;
            this.folder = folder;
        }
    }
}
