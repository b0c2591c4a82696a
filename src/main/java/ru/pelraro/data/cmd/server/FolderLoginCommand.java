package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.data.entities.MailBoxFolderLogin;
import ru.pelraro.logic.content.impl.MailboxContextFactory;

/**
 * Sends a protected folder's password; when the server takes it, the folder is open for this
 * session. The current and the legacy API report a wrong password differently, so each has its
 * own subclass and handler.
 */
public abstract class FolderLoginCommand extends ServerCommand<FolderLoginCommand.Params, FolderLoginCommand.Result> {

    protected FolderLoginCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        MailBoxFolderLogin folderLogin = getParams().getFolderLogin();
        return new JSONObject().put("folder", folderLogin.getFolderId()).put("password", folderLogin.getPassword());
    }

    @Override
    protected Result onResponseOk(Response response) {
        return new Result();
    }

    public static class Params extends ServerCommandEmailParams {
        private final MailBoxFolderLogin folderLogin;

        public Params(MailboxContextFactory mailboxContext, MailBoxFolderLogin folderLogin) {
            super(mailboxContext);
            this.folderLogin = folderLogin;
        }

        public MailBoxFolderLogin getFolderLogin() {
            return folderLogin;
        }
    }

    /**
     * The server took the password; there is nothing more to read.
     */
    public static class Result {
    }
}
