/*
 * Posts a single-field JSON body to a path chosen by the caller. Params supply the path, the field
 * name and its boolean value, and the mailbox comes through the email params base. An OK answer
 * carries nothing to read, so the result is always null.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.logic.content.ContentDataManager;

/**
 * Tells the server one of the account's yes/no choices: the newsletters consent
 * ("api/v1/newsletters/consent", "consent") or keeping its personal data from processing
 * ("api/v1/personal_data", "deny").
 */
public class AccountFlagCommand extends ServerCommand<AccountFlagCommand.Params, Void> {

    public AccountFlagCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return getParams().path;
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        // For example, name "consent" with value true gives the body {"consent":true}.
        return new JSONObject().put(getParams().name, getParams().value);
    }

    @Override
    protected Void onResponseOk(Response response) {
        return null;
    }

    public static class Params extends ServerCommandEmailParams {
        private final String path;
        private final String name;
        private final boolean value;

        public Params(ContentDataManager mailboxContext, String path, String name, boolean value) {
            super(mailboxContext);
            this.path = path;
            this.name = name;
            this.value = value;
        }
    }
}
