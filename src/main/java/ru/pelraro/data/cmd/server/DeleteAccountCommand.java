package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.logic.content.ContentDataManager;

/**
 * A step of deleting the mailbox on the server: a code requested by SMS (CODE) or by a phone
 * call (CALL), then the code confirmed (CONFIRM), which deletes the mailbox. A code request
 * answers with the request's token, the code's length and the seconds to wait before another.
 */
public class DeleteAccountCommand extends ServerCommand<DeleteAccountCommand.Params, JSONObject> {
    public static final String CODE = "code";
    public static final String CALL = "call";
    public static final String CONFIRM = "confirm";

    public DeleteAccountCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/account/delete/" + getParams().step;
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("reg_token", getParams().regToken).put("code", getParams().code);
    }

    @Override
    protected JSONObject onResponseOk(Response response) throws JSONException {
        return response.getJson();
    }

    public static class Params extends ServerCommandEmailParams {
        private final String step;
        private final String regToken;
        private final String code;

        public Params(ContentDataManager mailboxContext, String step, String regToken, String code) {
            super(mailboxContext);
            this.step = step;
            this.regToken = regToken;
            this.code = code;
        }
    }
}
