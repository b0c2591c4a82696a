package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.logic.content.ContentDataManager;

/**
 * Tells the server whether the account keeps its personal data from processing.
 */
public class PersonalDataCommand extends ServerCommand<PersonalDataCommand.Params, Void> {

    public PersonalDataCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/personal_data";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("deny", getParams().deny);
    }

    @Override
    protected Void onResponseOk(Response response) {
        return null;
    }

    public static class Params extends ServerCommandEmailParams {
        private final boolean deny;

        public Params(ContentDataManager mailboxContext, boolean deny) {
            super(mailboxContext);
            this.deny = deny;
        }
    }
}
