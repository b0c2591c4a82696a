package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.logic.content.ContentDataManager;

/**
 * Tells the server whether the account agrees to receive newsletters.
 */
public class NewslettersConsentCommand extends ServerCommand<NewslettersConsentCommand.Params, Void> {

    public NewslettersConsentCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/newsletters/consent";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("consent", getParams().consent);
    }

    @Override
    protected Void onResponseOk(Response response) {
        return null;
    }

    public static class Params extends ServerCommandEmailParams {
        private final boolean consent;

        public Params(ContentDataManager mailboxContext, boolean consent) {
            super(mailboxContext);
            this.consent = consent;
        }
    }
}
