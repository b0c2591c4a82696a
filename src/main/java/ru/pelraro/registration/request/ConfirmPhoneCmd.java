package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.data.cmd.server.ServerCommand;

/**
 * Confirms the phone with the code the server sent to it; OK carries the phone token that the
 * registration requests then show. A wrong code comes back as BAD_REQUEST with the server's message.
 */
public class ConfirmPhoneCmd extends ServerCommand<ConfirmPhoneCmd.Params, String> {

    public ConfirmPhoneCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/registration/phone/confirm";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("phone", getParams().phone).put("code", getParams().code);
    }

    @Override
    protected String onResponseOk(Response response) throws JSONException {
        return response.getJson().getString("phone_token");
    }

    public static class Params {
        private final String phone;
        private final String code;

        public Params(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }
}
