/*
 * Fetches a single filter by id and stores it through the static helpers of LoadFiltersCommand.
 * The store first deletes any row with that id and its conditions, then inserts. The write holds
 * the same class lock that LoadFiltersCommand holds for its full replacement, so the two can't
 * interleave. After notifying observers, it rereads the account's filters and picks out the one
 * with the requested id.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

import ru.pelraro.data.entities.Filter;
import ru.pelraro.logic.content.ContentDataManager;

/**
 * Loads one filter of a mailbox from the server into the local tables and answers it as read
 * back from there; the observers of the account's filters hear of it.
 */
public class LoadFilterCommand extends ServerCommand<LoadFilterCommand.Params, Filter> {

    public LoadFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/filters/get";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        // The id is kept as a string in Params but is sent as a JSON number; a non-numeric id
        // throws NumberFormatException here.
        return new JSONObject().put("id", Long.parseLong(getParams().id));
    }

    @Override
    protected Filter onResponseOk(Response response) throws JSONException {
        String login = getParams().getLogin();
        synchronized (LoadFiltersCommand.class) {
            try {
                LoadFiltersCommand.store(getContext(), login, response.getJson().getJSONObject("filter"));
            } catch (SQLException e) {
                // Database errors come out unchecked, with the SQLException as the cause.
                throw new IllegalStateException(e);
            }
        }
        LoadFiltersCommand.notifyChange(getContext(), login);
        // The answer is read back from the table rather than built from the JSON; if no row with
        // the id is found, the result is null.
        for (Filter filter : LoadFiltersCommand.query(getContext(), login)) {
            if (filter.getId() == Long.parseLong(getParams().id)) {
                return filter;
            }
        }
        return null;
    }

    public static class Params extends ServerCommandEmailParams {
        private final String id;

        public Params(ContentDataManager mailbox, String id) {
            super(mailbox);
            this.id = id;
        }
    }
}
