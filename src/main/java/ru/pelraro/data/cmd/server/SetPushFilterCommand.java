/*
 * Sends the filter's server id and wanted state. Only after an OK answer does onResponseOk write
 * that state to the local PushFilterItem rows, so a refused or failed request leaves the local
 * table unchanged.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.logic.content.ContentDataManager;
import ru.pelraro.logic.pushfilters.PushFilterItem;

/**
 * Turns one of a mailbox's push filters on or off on the server, then in the local table.
 */
public class SetPushFilterCommand extends ServerCommand<SetPushFilterCommand.Params, Void> {

    public SetPushFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/push/filters/set";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("id", getParams().filterId).put("state", getParams().state);
    }

    @Override
    protected Void onResponseOk(Response response) {
        Dao<PushFilterItem, Long> dao = MailContentProvider.getDao(getContext(), PushFilterItem.class);
        try {
            UpdateBuilder<PushFilterItem, Long> update = dao.updateBuilder();
            update.updateColumnValue("state", getParams().state);
            // Matching on both account and serverId leaves other mailboxes' filters with the same
            // server id untouched. When no row matches, nothing changes and no error is raised.
            update.where().eq("account", getParams().getLogin()).and().eq("serverId", getParams().filterId);
            update.update();
        } catch (SQLException e) {
            // The SQLException is wrapped because onResponseOk may only throw JSONException.
            // ServerCommand's catch of IOException and JSONException does not catch this unchecked
            // exception.
            throw new IllegalStateException(e);
        }
        return null;
    }

    /**
     * The mailbox, the filter's server id and its new state.
     */
    public static class Params extends ServerCommandEmailParams {
        private final String filterId;
        private final boolean state;

        public Params(ContentDataManager mailbox, String filterId, boolean state) {
            super(mailbox);
            this.filterId = filterId;
            this.state = state;
        }
    }
}
