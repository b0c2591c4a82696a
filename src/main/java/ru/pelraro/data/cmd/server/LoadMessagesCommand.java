/*
 * Parses the folder's message list, then reconciles it with the account's stored rows for that
 * folder, keyed by the server's message id. A listed message that already has a row takes that
 * row's local id and is updated in place, and a new one is inserted. Stored rows that the answer
 * doesn't list are deleted. The parsed list is returned.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.ContentDataManager;

/**
 * Loads a folder's message list into the local message table: a message listed again keeps its
 * row (and so its loaded body), one the server no longer lists there is removed.
 */
public class LoadMessagesCommand extends ServerCommand<LoadMessagesCommand.Params, List<MailMessage>> {

    public LoadMessagesCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/messages";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        // The folder id goes out as a JSON number and also scopes both the stored rows and the new
        // rows below.
        return new JSONObject().put("folder", getParams().getFolderId());
    }

    @Override
    protected List<MailMessage> onResponseOk(Response response) throws JSONException {
        String login = getParams().getLogin();
        long folderId = getParams().getFolderId();
        JSONArray array = response.getJson().getJSONArray("messages");
        final List<MailMessage> messages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Each parsed message is placed in the requested folder. Every field, unread included,
            // is required.
            messages.add(new MailMessage(login, json.getString("id"), folderId, json.getString("from"),
                    json.getString("subject"), json.getString("snippet"), json.getLong("date"),
                    json.getBoolean("unread")));
        }
        final Dao<MailMessage, Integer> dao = MailContentProvider.getMailsDao(getContext());
        try {
            final Map<String, MailMessage> stored = new HashMap<>();
            for (MailMessage message : dao.queryBuilder().where().eq("account", login).and()
                    .eq("mFolder", folderId).query()) {
                stored.put(message.getMessageId(), message);
            }
            dao.callBatchTasks(() -> {
                for (MailMessage message : messages) {
                    // remove both finds the match and takes it out of the map, so the rows left in
                    // the map after the loop are the ones the server no longer lists. Example:
                    // stored a, b, c and an answer of b, d give b updated, d created, and a and c
                    // deleted.
                    MailMessage old = stored.remove(message.getMessageId());
                    if (old != null) {
                        // Copying the local id makes update overwrite the existing row instead of
                        // adding a second one.
                        message.setId(old.getId());
                        dao.update(message);
                    } else {
                        dao.create(message);
                    }
                }
                // An empty answer removes every stored message of the folder.
                dao.delete(stored.values());
                return null;
            });
        } catch (Exception e) {
            // Any failure in the lookup or the batch is rethrown as IllegalStateException.
            throw new IllegalStateException(e);
        }
        return messages;
    }

    public static class Params extends ServerCommandEmailParams {
        private final long folderId;

        public Params(ContentDataManager mailboxContext, long folderId) {
            super(mailboxContext);
            this.folderId = folderId;
        }

        public long getFolderId() {
            return folderId;
        }
    }
}
