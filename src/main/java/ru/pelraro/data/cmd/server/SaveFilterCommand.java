package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.logic.content.ContentDataManager;
import ru.pelraro.network.NetworkCommand;
import ru.pelraro.ui.fragments.mailbox.FilterParameters;

/**
 * Creates a filter on the server, or changes the one with the params' id. The server leaves out
 * the senders another filter already has and names them; with none left it refuses (HTTP 409),
 * and the refusal still names them (alreadyExists).
 */
public class SaveFilterCommand extends ServerCommand<SaveFilterCommand.Params, SaveFilterCommand.Result> {

    public SaveFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return getParams().filterId == null ? "api/v1/filters/create" : "api/v1/filters/update";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        FilterParameters parameters = getParams().parameters;
        JSONObject body = new JSONObject().put("from", new JSONArray(parameters.getFromEmails()))
                .put("folder", parameters.getFolderId()).put("read", parameters.isMarkAsRead())
                .put("apply_to_inbox", Arrays.asList(parameters.getApplyToFolders()).contains(0L));
        return getParams().filterId == null ? body : body.put("id", Long.parseLong(getParams().filterId));
    }

    @Override
    protected Result onResponseOk(Response response) throws JSONException {
        return new Result(response.getJson().getLong("id"), alreadyExists(response));
    }

    /**
     * The senders the answer names as another filter's; empty when it names none.
     */
    public static List<String> alreadyExists(NetworkCommand.Response response) throws JSONException {
        List<String> senders = new ArrayList<>();
        JSONArray array = response.getJson().optJSONArray("already_exists");
        for (int i = 0; array != null && i < array.length(); i++) {
            senders.add(array.getString(i));
        }
        return senders;
    }

    public static class Params extends ServerCommandEmailParams {
        private final FilterParameters parameters;
        private final String filterId;

        /**
         * A null filterId creates a filter.
         */
        public Params(ContentDataManager mailbox, FilterParameters parameters, String filterId) {
            super(mailbox);
            this.parameters = parameters;
            this.filterId = filterId;
        }
    }

    /**
     * The saved filter's id and the senders left out.
     */
    public static class Result {
        public final long id;
        public final List<String> alreadyExists;

        Result(long id, List<String> alreadyExists) {
            this.id = id;
            this.alreadyExists = alreadyExists;
        }
    }
}
