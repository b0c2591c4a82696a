/*
 * Parses the "filters" array into PushFilterItem objects, then deletes the account's stored items
 * and inserts the parsed ones in one batch task. The parsed list is returned. Parsing completes
 * before the table is touched, so a bad entry leaves the stored items as they were.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.logic.pushfilters.PushFilter;
import ru.pelraro.logic.pushfilters.PushFilterItem;

/**
 * Loads a mailbox's push filters into the local table, where they replace the mailbox's filters.
 */
public class LoadPushFiltersCommand extends ServerCommand<ServerCommandEmailParams, List<PushFilterItem>> {

    public LoadPushFiltersCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/push/filters";
    }

    @Override
    protected List<PushFilterItem> onResponseOk(Response response) throws JSONException {
        String login = getParams().getLogin();
        JSONArray array = response.getJson().getJSONArray("filters");
        final List<PushFilterItem> filters = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // type must be exactly the name of a PushFilter.Type constant; valueOf throws
            // IllegalArgumentException for any other text, and nothing here catches it. state is a
            // required boolean.
            filters.add(new PushFilterItem(login, json.getString("id"),
                    PushFilter.Type.valueOf(json.getString("type")), json.getString("title"), json.getBoolean("state")));
        }
        final Dao<PushFilterItem, Long> dao = MailContentProvider.getDao(getContext(), PushFilterItem.class);
        try {
            final DeleteBuilder<PushFilterItem, Long> delete = dao.deleteBuilder();
            // The delete is scoped to the login, so other accounts' push filters are left alone.
            delete.where().eq("account", login);
            dao.callBatchTasks(() -> {
                delete.delete();
                for (PushFilterItem filter : filters) {
                    dao.create(filter);
                }
                return null;
            });
        } catch (Exception e) {
            // Any failure in the batch, SQL or otherwise, comes out as IllegalStateException.
            throw new IllegalStateException(e);
        }
        return filters;
    }
}
