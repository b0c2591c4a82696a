package ru.pelraro.data.cmd.server;

import android.content.Context;

/**
 * Asks the server to end the account's sessions other than the one this request carries.
 */
public class TerminateSessionsCommand extends ServerCommand<ServerCommandEmailParams, Void> {

    public TerminateSessionsCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/sessions/terminate";
    }

    @Override
    protected Void onResponseOk(Response response) {
        return null;
    }
}
