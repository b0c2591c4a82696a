package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the mail server stand-in: actions on chosen messages. A request names messages by id
 * ("ids") and whole folders ("folders", the meta-thread groups); it marks them read, unread or
 * flagged, moves them to another folder, or marks them spam: they go to Spam, their senders'
 * later mail is delivered there, and on request the senders' other mail (only their newsletters,
 * the Newsletters folder's, when asked so) is deleted.
 */
public class MessageActionRoutes {
    public static final long NEWSLETTERS = 500013;

    static void install(MailServer server) {
        server.route("api/v1/messages/mark", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            String operation = body.getString("operation");
            for (MailRoutes.Message message : selected(mailbox, body)) {
                if (operation.endsWith("read")) {
                    message.unread = operation.equals("unread");
                } else {
                    message.flagged = operation.equals("flag");
                }
            }
            return MailServer.Reply.ok(new JSONObject());
        });
        server.route("api/v1/messages/move", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            if (!mailbox.folders.containsKey(body.getLong("target"))) {
                return MailServer.Reply.error(404, "No such folder");
            }
            for (MailRoutes.Message message : selected(mailbox, body)) {
                message.folder = body.getLong("target");
            }
            return MailServer.Reply.ok(new JSONObject());
        });
        server.route("api/v1/messages/spam_counts", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            Set<String> senders = new HashSet<>();
            List<MailRoutes.Message> others = others(mailbox, body);
            for (MailRoutes.Message message : others) {
                senders.add(message.from);
            }
            return MailServer.Reply.ok(new JSONObject().put("messages", others.size()).put("senders", senders.size()));
        });
        server.route("api/v1/messages/spam", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            if (body.getBoolean("remove")) {
                mailbox.messages.removeAll(others(mailbox, body));
            }
            for (MailRoutes.Message message : selected(mailbox, body)) {
                mailbox.spamSenders.add(message.from);
                message.folder = MailRoutes.SPAM;
            }
            return MailServer.Reply.ok(new JSONObject());
        });
    }

    private static List<MailRoutes.Message> selected(MailServer.Mailbox mailbox, JSONObject body) throws JSONException {
        Set<Object> ids = set(body.getJSONArray("ids"));
        Set<Object> folders = set(body.getJSONArray("folders"));
        List<MailRoutes.Message> selected = new ArrayList<>();
        for (MailRoutes.Message message : mailbox.messages) {
            if (ids.contains(message.id) || folders.contains(message.folder)) {
                selected.add(message);
            }
        }
        return selected;
    }

    /**
     * The mail outside Spam from the chosen messages' senders that was not chosen itself.
     */
    private static List<MailRoutes.Message> others(MailServer.Mailbox mailbox, JSONObject body) throws JSONException {
        List<MailRoutes.Message> selected = selected(mailbox, body);
        Set<String> senders = new HashSet<>();
        for (MailRoutes.Message message : selected) {
            senders.add(message.from);
        }
        List<MailRoutes.Message> others = new ArrayList<>();
        for (MailRoutes.Message message : mailbox.messages) {
            if (senders.contains(message.from) && !selected.contains(message) && message.folder != MailRoutes.SPAM
                    && (!body.getBoolean("newsletters_only") || message.folder == NEWSLETTERS)) {
                others.add(message);
            }
        }
        return others;
    }

    private static Set<Object> set(JSONArray array) throws JSONException {
        Set<Object> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.get(i) instanceof Number ? array.getLong(i) : array.get(i));
        }
        return set;
    }

    /**
     * Where mail from the sender is delivered to the recipient: Spam once the recipient marked the
     * sender's mail spam, else the Inbox.
     */
    static long deliveryFolder(MailServer.Mailbox recipient, String from) {
        return recipient.spamSenders.contains(from) ? MailRoutes.SPAM : MailRoutes.INBOX;
    }

    public static long folderOf(MailServer server, MailRoutes.Message message) {
        synchronized (server) {
            return message.folder;
        }
    }

    public static boolean isFlagged(MailServer server, MailRoutes.Message message) {
        synchronized (server) {
            return message.flagged;
        }
    }

    public static boolean exists(MailServer server, String login, MailRoutes.Message message) {
        synchronized (server) {
            return server.mailboxes.get(login).messages.contains(message);
        }
    }

    public static boolean isSpamSender(MailServer server, String login, String sender) {
        synchronized (server) {
            return server.mailboxes.get(login).spamSenders.contains(sender);
        }
    }
}
