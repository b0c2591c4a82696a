package ru.pelraro.data.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import ru.pelraro.mailbox.cmd.CommandParams;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.network.NetworkCommand;
import ru.pelraro.network.NetworkCommandStatus;

/**
 * A mail server request whose result is a CommandStatus: OK with the data T that onResponseOk reads
 * from the answer, or an error. A request for a mailbox (ServerCommandEmailParams) carries its login
 * and token; its refusal for authorisation (401) marks the mailbox's account as having to sign in
 * again. An HTTP error goes to the error handler; an answer whose own "status" is not 200 (the
 * legacy API) goes to the status handler.
 */
public abstract class ServerCommand<P, T> extends NetworkCommand<P, CommandStatus<?>> {

    protected ServerCommand(Context context, P params) {
        super(context, params);
    }

    public static boolean statusOK(Object status) {
        return status instanceof CommandStatus.OK;
    }

    protected abstract T onResponseOk(Response response) throws JSONException;

    /**
     * The request's own fields; the mailbox's login and token are added.
     */
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject();
    }

    @Override
    protected final JSONObject getBody() throws JSONException {
        JSONObject body = getRequestBody();
        if (getParams() instanceof ServerCommandEmailParams) {
            String login = ((ServerCommandEmailParams) getParams()).getLogin();
            body.put("login", login);
            body.put("token", AccountManager.get(getContext())
                    .peekAuthToken(new Account(login, "park.exchange.client.app"), "ru.pelraro"));
        }
        return body;
    }

    @Override
    protected CommandStatus<?> onExecute(CommandParams selector) {
        try {
            Response response = send();
            if (response.getCode() == 401 && getParams() instanceof ServerCommandEmailParams) {
                AccountManager.get(getContext()).setUserData(new Account(((ServerCommandEmailParams) getParams())
                        .getLogin(), "park.exchange.client.app"), "key_unauthorized", "value_unauthorized");
            }
            if (response.getCode() != 200) {
                return getErrorHandler().onError(response);
            }
            if (response.getJson().optInt("status", 200) != 200) {
                return getStatusHandler().onError(response);
            }
            return new CommandStatus.OK<>(onResponseOk(response));
        } catch (IOException | JSONException e) {
            return new NetworkCommandStatus.ERROR_NETWORK<>(e);
        }
    }

    protected ErrorHandler getErrorHandler() {
        return new ErrorHandler();
    }

    protected StatusHandler getStatusHandler() {
        return new StatusHandler();
    }

    /**
     * Turns an HTTP error into the command's status.
     */
    public static class ErrorHandler {
        public CommandStatus<?> onError(Response resp) {
            return NetworkCommandStatus.fromResponse(resp);
        }
    }

    /**
     * Turns an answer's own error status (legacy API, HTTP 200) into the command's status.
     */
    public static class StatusHandler {
        public CommandStatus<?> onError(Response resp) {
            try {
                return NetworkCommandStatus.fromResponse(new Response(resp.getJson().getInt("status"), resp.getBody()));
            } catch (JSONException e) {
                return new CommandStatus.ERROR<>(resp);
            }
        }
    }
}
