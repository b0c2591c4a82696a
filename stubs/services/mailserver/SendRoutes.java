package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the mail server stand-in: sending. A mail goes to To, Cc and Bcc: each recipient that
 * has a mailbox here gets it unread in the Inbox, the sender a read copy in Sent. A draft goes to
 * the sender's Drafts instead. A mail with a send date (seconds) waits until the server's clock
 * reaches it; a date already past is refused (INVALID_SEND_DATE). A mail without recipients or
 * with a malformed address is refused. Uploaded files wait under an id until a mail names them
 * (each copy of the mail carries them); a file uploaded to the cloud gets a link, which a mail
 * carries in its body. Tests may move the server's clock on. The address book lists the mailbox's
 * correspondents: the senders of its mail and the recipients of what it sent.
 */
public final class SendRoutes {
    private static final Pattern ADDRESS = Pattern.compile("<([^>]*)>|([^\\s\",<>]+@[^\\s\",<>]+)");
    private static final Map<MailServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private SendRoutes() {
    }

    /**
     * The server's clock offset and the mail waiting for its send date.
     */
    private static class State {
        long clockOffset;
        final List<Scheduled> scheduled = new ArrayList<>();
        final Map<String, String> uploads = new HashMap<>();
        final Map<String, List<String>> attachments = new HashMap<>();
    }

    private static class Scheduled {
        final MailServer.Mailbox sender;
        final JSONObject mail;
        final long sendAt;

        Scheduled(MailServer.Mailbox sender, JSONObject mail, long sendAt) {
            this.sender = sender;
            this.mail = mail;
            this.sendAt = sendAt;
        }
    }

    static void install(MailServer server) {
        STATES.put(server, new State());
        for (String path : new String[]{"api/v1/attachments/upload", "api/v1/cloud/upload"}) {
            server.route(path, body -> {
                if (server.authorized(body) == null) {
                    return MailServer.unauthorized();
                }
                String id = UUID.randomUUID().toString();
                STATES.get(server).uploads.put(id, body.getString("name") + " ("
                        + java.util.Base64.getDecoder().decode(body.getString("data")).length + " B)");
                return MailServer.Reply.ok(path.contains("cloud")
                        ? new JSONObject().put("url", server.getUrl() + "cloud/" + id) : new JSONObject().put("id", id));
            });
        }
        server.route("api/v1/addressbook", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            List<String> correspondents = new ArrayList<>();
            for (MailRoutes.Message message : mailbox.messages) {
                addresses(message.folder == MailRoutes.SENT ? message.to : message.from, correspondents);
            }
            correspondents.remove(mailbox.login);
            JSONArray contacts = new JSONArray();
            for (String address : new TreeSet<>(correspondents)) {
                contacts.put(new JSONObject().put("email", address));
            }
            return MailServer.Reply.ok(new JSONObject().put("contacts", contacts));
        });
        server.route("api/v1/messages/send", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            State state = STATES.get(server);
            deliverDue(server, state);
            long now = System.currentTimeMillis() + state.clockOffset;
            if (body.optBoolean("draft")) {
                mailbox.messages.add(read(new MailRoutes.Message(MailRoutes.DRAFTS, mailbox.login,
                        body.optString("to"), body.optString("subject"), body.optString("body"), now)));
                return MailServer.Reply.ok(new JSONObject());
            }
            List<String> recipients = new ArrayList<>();
            for (String field : new String[]{"to", "cc", "bcc"}) {
                if (!addresses(body.optString(field), recipients)) {
                    return MailServer.Reply.error(400, "Invalid address in " + field);
                }
            }
            if (recipients.isEmpty()) {
                return MailServer.Reply.error(400, "No recipients");
            }
            long sendAt = body.optLong("send_date") * 1000;
            if (sendAt != 0 && sendAt <= now) {
                return MailServer.Reply.error(400, "INVALID_SEND_DATE");
            }
            if (sendAt != 0) {
                state.scheduled.add(new Scheduled(mailbox, body, sendAt));
            } else {
                deliver(server, mailbox, body, now);
            }
            return MailServer.Reply.ok(new JSONObject());
        });
    }

    private static MailRoutes.Message read(MailRoutes.Message message) {
        message.unread = false;
        return message;
    }

    /**
     * Adds the addresses of a field to the list; false when one is malformed.
     */
    private static boolean addresses(String field, List<String> into) {
        for (String part : field.split("[,;]")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            Matcher matcher = ADDRESS.matcher(part);
            if (!matcher.find()) {
                return false;
            }
            String address = matcher.group(1) != null ? matcher.group(1).trim() : matcher.group(2);
            if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return false;
            }
            into.add(address);
        }
        return true;
    }

    private static void deliver(MailServer server, MailServer.Mailbox sender, JSONObject mail, long date) throws JSONException {
        List<String> recipients = new ArrayList<>();
        for (String field : new String[]{"to", "cc", "bcc"}) {
            addresses(mail.optString(field), recipients);
        }
        StringBuilder body = new StringBuilder(mail.getString("body"));
        JSONArray links = mail.optJSONArray("cloud_links");
        for (int i = 0; links != null && i < links.length(); i++) {
            body.append("\n").append(links.getJSONObject(i).getString("name")).append(": ")
                    .append(links.getJSONObject(i).getString("url"));
        }
        for (String address : recipients) {
            MailServer.Mailbox recipient = server.mailboxes.get(address);
            if (recipient != null) {
                MailRoutes.Message message = attach(server, mail, new MailRoutes.Message(MessageActionRoutes.deliveryFolder(recipient, sender.login), sender.login,
                        mail.getString("to"), mail.getString("subject"), body.toString(), date));
                recipient.messages.add(message);
                ReplyRoutes.delivered(server, mail, message);
            }
        }
        MailRoutes.Message sent = read(attach(server, mail, new MailRoutes.Message(MailRoutes.SENT, sender.login,
                mail.getString("to"), mail.getString("subject"), body.toString(), date)));
        sender.messages.add(sent);
        ReplyRoutes.delivered(server, mail, sent);
    }

    private static MailRoutes.Message attach(MailServer server, JSONObject mail, MailRoutes.Message message) {
        State state = STATES.get(server);
        JSONArray ids = mail.optJSONArray("attachments");
        List<String> names = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            names.add(state.uploads.get(ids.optString(i)));
        }
        state.attachments.put(message.id, names);
        return message;
    }

    /**
     * The names and sizes of the files the messages of the mailbox's folder carry, and the
     * messages' bodies.
     */
    public static List<String> contents(MailServer server, String login, long folder) {
        List<String> contents = new ArrayList<>();
        synchronized (server) {
            for (MailRoutes.Message message : server.mailboxes.get(login).messages) {
                if (message.folder == folder) {
                    contents.add(STATES.get(server).attachments.get(message.id) + " " + message.body);
                }
            }
        }
        return contents;
    }

    private static void deliverDue(MailServer server, State state) throws JSONException {
        long now = System.currentTimeMillis() + state.clockOffset;
        for (Scheduled mail : new ArrayList<>(state.scheduled)) {
            if (mail.sendAt <= now) {
                state.scheduled.remove(mail);
                deliver(server, mail.sender, mail.mail, mail.sendAt);
            }
        }
    }

    /**
     * Moves the server's clock on; the mail whose send date it passes is delivered.
     */
    public static void advanceClock(MailServer server, long millis) throws JSONException {
        synchronized (server) {
            State state = STATES.get(server);
            state.clockOffset += millis;
            deliverDue(server, state);
        }
    }

    /**
     * How many mails wait for their send date.
     */
    public static int scheduledCount(MailServer server) {
        synchronized (server) {
            return STATES.get(server).scheduled.size();
        }
    }

    /**
     * How many files were uploaded.
     */
    public static int uploadCount(MailServer server) {
        synchronized (server) {
            return STATES.get(server).uploads.size();
        }
    }
}
