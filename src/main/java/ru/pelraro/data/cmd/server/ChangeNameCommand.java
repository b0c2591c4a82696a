/*
 * Posts the first and last name from Params as a two-field JSON body to the user name path. The
 * mailbox comes from the email params base, and an OK answer yields null.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.logic.content.impl.MailboxContextFactory;

/**
 * Gives the account its first and last name on the server.
 */
public class ChangeNameCommand extends ServerCommand<ChangeNameCommand.Params, Void> {

    public ChangeNameCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/user/name";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        // JSONObject.put with a null value removes the name, so a null first or last name is left
        // out of the body instead of being sent as null.
        return new JSONObject().put("first_name", getParams().firstName).put("last_name", getParams().lastName);
    }

    @Override
    protected Void onResponseOk(Response response) {
        return null;
    }

    public static class Params extends ServerCommandEmailParams {
        final String firstName;
        final String lastName;

        public Params(MailboxContextFactory mailbox, String firstName, String lastName) {
            super(mailbox);
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }
}
