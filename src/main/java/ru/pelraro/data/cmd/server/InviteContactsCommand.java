/*
 * Posts the address list as a JSON array under "emails" and returns the integer the answer gives
 * under "invited".
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.logic.content.ContentDataManager;

/**
 * Invites the addresses to the mail service in the mailbox's name; OK carries how many the server
 * invited.
 */
public class InviteContactsCommand extends ServerCommand<InviteContactsCommand.Params, Integer> {

    public InviteContactsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/invitations/send";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        // The array keeps the list's order, and an empty list sends an empty array.
        return new JSONObject().put("emails", new JSONArray(getParams().emails));
    }

    @Override
    protected Integer onResponseOk(Response response) throws JSONException {
        // getInt throws JSONException when "invited" is missing or can't be read as a number, so
        // such an answer gives no count.
        return response.getJson().getInt("invited");
    }

    public static class Params extends ServerCommandEmailParams {
        private final List<String> emails;

        public Params(ContentDataManager mailboxContext, List<String> emails) {
            super(mailboxContext);
            this.emails = emails;
        }
    }
}
