/*
 * Posts only the mailbox's login and stored token, both added by ServerCommand, and reads "token"
 * and "ttl" from the answer into a TokenResult.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a fresh clicker token of a mailbox and its lifetime in seconds.
 */
public class TokenCommand extends ServerCommand<ServerCommandEmailParams, TokenCommand.TokenResult> {

    public TokenCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/clicker/token";
    }

    @Override
    protected TokenResult onResponseOk(Response response) throws JSONException {
        JSONObject json = response.getJson();
        // If either field is missing, a JSONException is thrown and becomes a network error
        // status. The ttl is passed through as seconds, unconverted.
        return new TokenResult(json.getString("token"), json.getLong("ttl"));
    }

    public static class TokenResult {
        private final String token;
        private final long ttl;

        TokenResult(String token, long ttl) {
            this.token = token;
            this.ttl = ttl;
        }

        public String getToken() {
            return token;
        }

        public long getTtl() {
            return ttl;
        }
    }
}
