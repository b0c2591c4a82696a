package ru.pelraro.auth.request;

import android.content.Context;

import org.json.JSONException;

import ru.pelraro.data.cmd.server.ServerCommand;

/**
 * A request whose answer authorizes a new account: OK carries the password the server gave it,
 * which then signs it in.
 */
public abstract class AuthorizeRequestCommand<P> extends ServerCommand<P, AuthorizeRequestCommand.Result> {

    protected AuthorizeRequestCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected Result onResponseOk(Response response) throws JSONException {
        return new Result(response.getJson().getString("password"));
    }

    public static class Result {
        private final String password;

        public Result(String password) {
            this.password = password;
        }

        public String getPassword() {
            return password;
        }
    }
}
