/*
 * Sends the filter ids to the server as a JSON array of numbers. On an OK answer it removes each
 * filter locally through LoadFiltersCommand and then notifies about the mailbox's login once. The
 * ids are kept as strings and parsed in both steps, so a non-numeric id throws
 * NumberFormatException while the body is built.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

import ru.pelraro.logic.content.ContentDataManager;

/**
 * Deletes filters of a mailbox on the server, then from the local tables.
 */
public class DeleteFiltersCommand extends ServerCommand<DeleteFiltersCommand.Params, Void> {

    public DeleteFiltersCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/filters/delete";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        JSONArray ids = new JSONArray();
        for (String id : getParams().ids) {
            ids.put(Long.parseLong(id));
        }
        return new JSONObject().put("ids", ids);
    }

    @Override
    protected Void onResponseOk(Response response) {
        try {
            // A database failure ends the loop part way, so filters handled before it are gone
            // locally while the later ones remain.
            for (String id : getParams().ids) {
                LoadFiltersCommand.delete(getContext(), Long.parseLong(id));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        LoadFiltersCommand.notifyChange(getContext(), getParams().getLogin());
        return null;
    }

    public static class Params extends ServerCommandEmailParams {
        private final String[] ids;

        public Params(ContentDataManager mailbox, String[] ids) {
            super(mailbox);
            this.ids = ids;
        }
    }
}
