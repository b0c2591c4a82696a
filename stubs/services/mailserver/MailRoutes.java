package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the mail server stand-in: a mailbox's messages, the folder list with counters counted
 * from them, a folder's message list, one message's body (reading it marks it read) and the
 * account's profile. A new mailbox has the standard folders; a protected folder lists its
 * messages only to the sessions it is open for.
 */
public class MailRoutes {
    public static final long INBOX = 0;
    public static final long SPAM = 950;
    public static final long SENT = 500000;
    public static final long DRAFTS = 500001;
    public static final long TRASH = 500002;

    /**
     * A message in a mailbox.
     */
    public static class Message {
        public final String id = UUID.randomUUID().toString();
        long folder;
        final String from;
        final String to;
        final String subject;
        final String body;
        final long date;
        boolean unread = true;
        boolean flagged;

        Message(long folder, String from, String to, String subject, String body, long date) {
            this.folder = folder;
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.date = date;
        }

        JSONObject toJson(boolean withBody) throws JSONException {
            JSONObject json = new JSONObject().put("id", id).put("folder", folder).put("from", from)
                    .put("to", to).put("subject", subject).put("date", date).put("unread", unread);
            return withBody ? json.put("body", body)
                    : json.put("snippet", body.length() > 100 ? body.substring(0, 100) : body);
        }
    }

    static Map<Long, FolderRoutes.Folder> standardFolders() {
        Map<Long, FolderRoutes.Folder> folders = new LinkedHashMap<>();
        folders.put(INBOX, new FolderRoutes.Folder(INBOX, "Inbox", null));
        folders.put(SENT, new FolderRoutes.Folder(SENT, "Sent", null));
        folders.put(DRAFTS, new FolderRoutes.Folder(DRAFTS, "Drafts", null));
        folders.put(SPAM, new FolderRoutes.Folder(SPAM, "Spam", null));
        folders.put(TRASH, new FolderRoutes.Folder(TRASH, "Trash", null));
        return folders;
    }

    static void install(MailServer server) {
        server.route("api/v1/folders", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            JSONArray folders = new JSONArray();
            for (FolderRoutes.Folder folder : mailbox.folders.values()) {
                int count = 0;
                int unread = 0;
                for (Message message : mailbox.messages) {
                    if (message.folder == folder.id) {
                        count++;
                        unread += message.unread ? 1 : 0;
                    }
                }
                folders.put(new JSONObject().put("id", folder.id).put("name", folder.name)
                        .put("protected", folder.password != null).put("messages", count).put("unread", unread));
            }
            return MailServer.Reply.ok(new JSONObject().put("folders", folders));
        });
        server.route("api/v1/messages", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            MailServer.Reply refusal = FolderRoutes.refuse(mailbox, body);
            if (refusal != null) {
                return refusal;
            }
            FolderRoutes.Folder folder = mailbox.folders.get(body.getLong("folder"));
            JSONArray messages = new JSONArray();
            for (Message message : mailbox.messages) {
                if (message.folder == folder.id) {
                    messages.put(message.toJson(false));
                }
            }
            return MailServer.Reply.ok(new JSONObject().put("messages", messages));
        });
        server.route("api/v1/messages/read", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            for (Message message : mailbox.messages) {
                if (message.id.equals(body.optString("id"))) {
                    message.unread = false;
                    return MailServer.Reply.ok(new JSONObject().put("message", message.toJson(true)
                            .put("attaches", AttachRoutes.list(mailbox, message.id))));
                }
            }
            return MailServer.Reply.error(404, "No such message");
        });
        server.route("api/v1/profile", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            return mailbox == null ? MailServer.unauthorized() : MailServer.Reply.ok(new JSONObject()
                    .put("first_name", mailbox.firstName).put("last_name", mailbox.lastName)
                    .put("phone", mailbox.phone));
        });
    }

    /**
     * Delivers an unread message into the mailbox's folder.
     */
    public static Message addMessage(MailServer server, String login, long folder, String from,
                                     String subject, String body, long date) {
        synchronized (server) {
            Message message = new Message(folder, from, login, subject, body, date);
            server.mailboxes.get(login).messages.add(message);
            return message;
        }
    }

    public static boolean isUnread(MailServer server, Message message) {
        synchronized (server) {
            return message.unread;
        }
    }

    public static void setName(MailServer server, String login, String firstName, String lastName) {
        synchronized (server) {
            MailServer.Mailbox mailbox = server.mailboxes.get(login);
            mailbox.firstName = firstName;
            mailbox.lastName = lastName;
        }
    }
}
