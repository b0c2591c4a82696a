/*
 * Posts the same body as CheckEmailCmd to the email-alternatives path, and turns the OK answer's
 * "emails" array into a list of strings in the server's order.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.registration.ui.AccountData;

/**
 * Asks the server for free addresses made of the form's names, for when the chosen one is taken;
 * OK carries them.
 */
public class GetAltEmailByNameCmd<P extends GetAltEmailByNameCmd.Params> extends ServerCommand<P, List<String>> {

    public GetAltEmailByNameCmd(Context context, P params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/registration/email/alternatives";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return getParams().toJson();
    }

    @Override
    protected List<String> onResponseOk(Response response) throws JSONException {
        // A missing "emails" key throws JSONException; an empty array gives an empty list.
        JSONArray emails = response.getJson().getJSONArray("emails");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < emails.length(); i++) {
            // getString coerces non-string items; for example, the number 5 becomes "5".
            result.add(emails.getString(i));
        }
        return result;
    }

    /**
     * Adds nothing to CheckEmailCmd.Params. It gives this command its own parameter type while
     * sharing toJson.
     */
    public static class Params extends CheckEmailCmd.Params {
        public Params(AccountData accountData, String phoneToken) {
            super(accountData, phoneToken);
        }
    }
}
