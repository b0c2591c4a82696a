package ru.pelraro.data.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.dao.UriMapper;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.FilterCondition;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * Loads a mailbox's filters into the local filter tables, where they replace the mailbox's
 * filters; the observers of the account's filter URI hear of it.
 */
public class LoadFiltersCommand extends ServerCommand<ServerCommandEmailParams, List<Filter>> {

    public LoadFiltersCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/filters";
    }

    /**
     * One load at a time, in the order asked: an older answer can't replace a newer one's rows.
     */
    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams selector) {
        return selector.getSingleCommandExecutor("FILTERS");
    }

    @Override
    protected List<Filter> onResponseOk(Response response) throws JSONException {
        final String login = getParams().getLogin();
        final JSONArray array = response.getJson().getJSONArray("filters");
        // Two loads at once must not interleave their replacing of the rows.
        synchronized (LoadFiltersCommand.class) {
            try {
                for (Filter filter : query(getContext(), login)) {
                    delete(getContext(), filter.getId());
                }
                for (int i = 0; i < array.length(); i++) {
                    store(getContext(), login, array.getJSONObject(i));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        notifyChange(getContext(), login);
        return query(getContext(), login);
    }

    /**
     * The account's filters in the local table, in the server's order.
     */
    public static List<Filter> query(Context context, String login) {
        try {
            return MailContentProvider.getFilterDao(context).queryBuilder().orderBy("id", true)
                    .where().eq("account", login).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the server's filter (id, from, folder, read, apply_to_inbox) into the local tables,
     * replacing a row with its id.
     */
    static void store(Context context, String login, JSONObject json) throws JSONException, SQLException {
        delete(context, json.getLong("id"));
        Filter filter = new Filter(json.getLong("id"), login, json.getLong("folder"),
                json.optBoolean("read"), json.optBoolean("apply_to_inbox"));
        MailContentProvider.getFilterDao(context).create(filter);
        JSONArray from = json.getJSONArray("from");
        List<FilterCondition> conditions = new ArrayList<>();
        for (int i = 0; i < from.length(); i++) {
            conditions.add(new FilterCondition(filter, from.getString(i)));
        }
        MailContentProvider.getFilterConditionsDao(context).create(conditions);
    }

    static void delete(Context context, long id) throws SQLException {
        Dao<FilterCondition, Integer> conditions = MailContentProvider.getFilterConditionsDao(context);
        DeleteBuilder<FilterCondition, Integer> delete = conditions.deleteBuilder();
        delete.where().eq("filter", id);
        delete.delete();
        MailContentProvider.<Filter, Long>getDao(context, Filter.class).deleteById(id);
    }

    /**
     * Tells the observers of the account's filter URI that its filters changed.
     */
    static void notifyChange(Context context, String login) {
        context.getContentResolver().notifyChange(UriMapper.getFilterContentUri(login), null);
    }
}
