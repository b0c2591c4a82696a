/*
 * The params' attachments form the request: their URIs make the list, and the message id is read
 * from the first attachment only. ServerCommand adds the mailbox's login and token. The answer's
 * "saved" names and "folder" are copied into a Result.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.data.entities.Attach;
import ru.pelraro.logic.content.ContentDataManager;

/**
 * Saves attachments of one message to the mailbox's cloud. The server copies them in order while
 * they fit; the result names the ones it saved and the cloud folder they went to.
 */
public class SaveToCloudCommand extends ServerCommand<SaveToCloudCommand.Params, SaveToCloudCommand.Result> {

    public SaveToCloudCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/cloud/save";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        JSONArray ids = new JSONArray();
        // The server gets the URIs in the collection's iteration order, which is the order it
        // copies them in.
        for (Attach attach : getParams().attaches) {
            ids.put(attach.getUri());
        }
        // The collection must not be empty, because iterator().next() on an empty one throws
        // NoSuchElementException. ServerCommand's catch only covers IOException and JSONException,
        // so that exception is not caught there.
        return new JSONObject().put("message", getParams().attaches.iterator().next().getMailId()).put("attaches", ids);
    }

    @Override
    protected Result onResponseOk(Response response) throws JSONException {
        JSONObject json = response.getJson();
        // getJSONArray and getString throw JSONException when "saved" or "folder" is missing, and
        // ServerCommand turns that into a network error.
        JSONArray saved = json.getJSONArray("saved");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            names.add(saved.getString(i));
        }
        return new Result(names, json.getString("folder"));
    }

    public static class Params extends ServerCommandEmailParams {
        private final Collection<Attach> attaches;

        /**
         * Attachments of one message.
         */
        public Params(ContentDataManager mailbox, Collection<Attach> attaches) {
            super(mailbox);
            this.attaches = attaches;
        }
    }

    public static class Result {
        private final List<String> saved;
        private final String folder;

        Result(List<String> saved, String folder) {
            this.saved = saved;
            this.folder = folder;
        }

        public List<String> getSaved() {
            return saved;
        }

        public String getFolder() {
            return folder;
        }
    }
}
