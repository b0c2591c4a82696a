package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with a login and password; OK carries the session token. A wrong password comes back
 * as NO_AUTH with the server's message.
 */
public class LoginCommand extends ServerCommand<LoginCommand.Params, String> {

    public LoginCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/auth";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("login", getParams().login).put("password", getParams().password);
    }

    @Override
    protected String onResponseOk(Response response) throws JSONException {
        return response.getJson().getString("token");
    }

    public static class Params {
        private final String login;
        private final String password;

        public Params(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }
}
