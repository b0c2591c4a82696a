package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.logic.content.impl.MailboxContextFactory;

/**
 * One step of the account's phone change (send a code, call, check a code …): the fields go to the
 * step's path, the server's answer comes back as it is.
 */
public class PhoneCommand extends ServerCommand<PhoneCommand.Params, JSONObject> {

    public PhoneCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/phone/" + getParams().step;
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject(getParams().fields.toString());
    }

    @Override
    protected JSONObject onResponseOk(Response response) throws JSONException {
        return response.getJson();
    }

    public static class Params extends ServerCommandEmailParams {
        final String step;
        final JSONObject fields;

        public Params(MailboxContextFactory mailbox, String step, JSONObject fields) {
            super(mailbox);
            this.step = step;
            this.fields = fields;
        }
    }
}
