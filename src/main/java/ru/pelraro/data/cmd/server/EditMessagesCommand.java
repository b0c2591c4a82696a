package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.logic.content.SelectionEditorFactory;
import ru.pelraro.logic.content.impl.MailboxContextFactory;

/**
 * An action on chosen messages on the server ("mark", "move", "spam", or "spam_counts", which
 * changes nothing); the selection and the action's own values go in the body. The lists are
 * reloaded after this command; its result is the server's answer.
 */
public class EditMessagesCommand extends ServerCommand<EditMessagesCommand.Params, JSONObject> {

    public EditMessagesCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/messages/" + getParams().action;
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        JSONObject body = getParams().selection.toJson();
        for (int i = 0; i < getParams().values.length; i += 2) {
            body.put((String) getParams().values[i], getParams().values[i + 1]);
        }
        return body;
    }

    @Override
    protected JSONObject onResponseOk(Response response) throws JSONException {
        return response.getJson();
    }

    public static class Params extends ServerCommandEmailParams {
        private final String action;
        private final SelectionEditorFactory selection;
        private final Object[] values;

        /**
         * The values are the body's further names and values, in pairs.
         */
        public Params(MailboxContextFactory mailboxContext, String action, SelectionEditorFactory selection, Object... values) {
            super(mailboxContext);
            this.action = action;
            this.selection = selection;
            this.values = values;
        }
    }
}
