/*
 * Parses the server's "folders" array into MailBoxFolder objects and swaps them in for the
 * account's stored rows, returning the parsed list. All parsing finishes before the database is
 * touched. A malformed entry therefore throws JSONException and leaves the stored folders as they
 * were.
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
import ru.pelraro.data.entities.MailBoxFolder;

/**
 * Loads a mailbox's folder list with the message counters into the local folder table, where it
 * replaces the mailbox's folders.
 */
public class LoadFoldersCommand extends ServerCommand<ServerCommandEmailParams, List<MailBoxFolder>> {

    public LoadFoldersCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/folders";
    }

    @Override
    protected List<MailBoxFolder> onResponseOk(Response response) throws JSONException {
        String login = getParams().getLogin();
        JSONArray array = response.getJson().getJSONArray("folders");
        final List<MailBoxFolder> folders = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // id, name, messages and unread are all required; a missing or non-numeric counter
            // throws JSONException.
            folders.add(new MailBoxFolder(login, json.getLong("id"), json.getString("name"),
                    json.getInt("messages"), json.getInt("unread")));
        }
        final Dao<MailBoxFolder, Integer> dao = MailContentProvider.getFoldersDao(getContext());
        try {
            final DeleteBuilder<MailBoxFolder, Integer> delete = dao.deleteBuilder();
            // The delete is scoped to the login, so other accounts' folders stay.
            delete.where().eq("account", login);
            // The delete and the inserts run together as one ORMLite batch task, delete first, so
            // the new rows are not removed again.
            dao.callBatchTasks(() -> {
                delete.delete();
                for (MailBoxFolder folder : folders) {
                    dao.create(folder);
                }
                return null;
            });
        } catch (Exception e) {
            // Any failure inside the batch, SQL or otherwise, is rethrown as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        return folders;
    }
}
