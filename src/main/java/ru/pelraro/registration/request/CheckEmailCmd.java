/*
 * A server command that posts the form's email, first and last name and the phone token to the
 * email-check path, and turns an OK answer into the "available" boolean.
 * GetAltEmailByNameCmd.Params extends Params here, so both requests send the same body.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.registration.ui.AccountData;

/**
 * Asks the server whether the form's address is free for the phone-confirmed registration; OK
 * carries true when it is.
 */
public class CheckEmailCmd<P extends CheckEmailCmd.Params> extends ServerCommand<P, Boolean> {

    public CheckEmailCmd(Context context, P params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/registration/email/check";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return getParams().toJson();
    }

    @Override
    protected Boolean onResponseOk(Response response) throws JSONException {
        // getBoolean throws JSONException when "available" is missing. An empty body also throws,
        // since it parses as {}.
        return response.getJson().getBoolean("available");
    }

    /**
     * The form's data and the phone token the registration shows.
     */
    public static class Params {
        private final AccountData accountData;
        private final String phoneToken;

        public Params(AccountData accountData, String phoneToken) {
            this.accountData = accountData;
            this.phoneToken = phoneToken;
        }

        /**
         * Package-private, so only commands in this package build the body. put with a null value
         * removes the key, so a null name is left out of the JSON.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("email", accountData.getEmail())
                    .put("first_name", accountData.getFirstName())
                    .put("last_name", accountData.getLastName())
                    .put("phone_token", phoneToken);
        }
    }
}
