package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.data.cmd.server.ServerCommand;

/**
 * Asks the server to send a registration code by SMS to the phone (the params); OK carries the
 * code's length. A number the server refuses comes back as BAD_REQUEST with its message.
 */
public class SendPhoneCodeCmd extends ServerCommand<String, Integer> {

    public SendPhoneCodeCmd(Context context, String phone) {
        super(context, phone);
    }

    @Override
    protected String getPath() {
        return "api/v1/registration/phone/code";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("phone", getParams());
    }

    @Override
    protected Integer onResponseOk(Response response) throws JSONException {
        return response.getJson().getInt("length");
    }
}
