/*
 * Requests a message by id and builds a MailMessageContent, with its attachments, from the answer.
 * The content is stored only if the account has a local row whose _id is the requested id. If that
 * row was unread, its flag is cleared and the folder's unread counter drops by one, but never
 * below zero. If no local row matches, the content is still returned, with a row id of 0, and
 * nothing is written.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.logic.content.ContentDataManager;

/**
 * Loads one message's body, which the server marks read. The body is kept as the content of the
 * message's local row, and the row and its folder's unread counter are brought up to date.
 */
public class LoadMessageContentCommand extends ServerCommand<LoadMessageContentCommand.Params, MailMessageContent> {

    public LoadMessageContentCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/messages/read";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("id", getParams().getMessageId());
    }

    @Override
    protected MailMessageContent onResponseOk(Response response) throws JSONException {
        String login = getParams().getLogin();
        JSONObject json = response.getJson().getJSONObject("message");
        Context context = getContext();
        try {
            Dao<MailMessage, Integer> messages = MailContentProvider.getMailsDao(context);
            // The requested id is matched against the local _id column within the account;
            // queryForFirst gives null when there is no such row.
            MailMessage message = messages.queryBuilder().where().eq("account", login).and()
                    .eq("_id", getParams().getMessageId()).queryForFirst();
            // Every listed JSON field is required, and a missing one throws JSONException before
            // anything is written.
            MailMessageContent content = new MailMessageContent(message == null ? 0 : message.getId(), login,
                    json.getString("id"), json.getString("from"), json.getString("to"),
                    json.getString("subject"), json.getString("body"), json.getLong("date"));
            // optJSONArray gives null when "attaches" is absent, and readAttaches turns that into
            // an empty list.
            content.setAttaches(readAttaches(login, content.getMessageId(), json.optJSONArray("attaches")));
            if (message != null) {
                MailContentProvider.getMailsContentDao(context).createOrUpdate(content);
                // The counter changes only when the row was still unread, so loading the same
                // message twice lowers it once. Example: the folder shows 3 unread and an unread
                // message is opened, which leaves 2; opening it again still leaves 2.
                if (message.isUnread()) {
                    message.setUnread(false);
                    messages.update(message);
                    Dao<MailBoxFolder, Integer> folders = MailContentProvider.getFoldersDao(context);
                    MailBoxFolder folder = folders.queryBuilder().where().eq("account", login).and()
                            .eq("_id", message.getFolderId()).queryForFirst();
                    // The > 0 check keeps the counter from going negative when it already reads 0.
                    if (folder != null && folder.getUnreadMessagesCount() > 0) {
                        folder.setUnreadMessagesCount(folder.getUnreadMessagesCount() - 1);
                        folders.update(folder);
                    }
                }
            }
            return content;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds one Attach per entry, tied to the login and the content's message id. A null list
     * yields an empty list, because the loop condition checks for null first. Each entry requires
     * id, name, size and content_type.
     */
    private static List<Attach> readAttaches(String login, String mailId, JSONArray list) throws JSONException {
        List<Attach> attaches = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject attach = list.getJSONObject(i);
            attaches.add(new Attach(attach.getString("id"), login, mailId, attach.getString("name"),
                    attach.getLong("size"), attach.getString("content_type")));
        }
        return attaches;
    }

    public static class Params extends ServerCommandEmailParams {
        private final String messageId;

        public Params(ContentDataManager mailboxContext, String messageId) {
            super(mailboxContext);
            this.messageId = messageId;
        }

        public String getMessageId() {
            return messageId;
        }
    }
}
