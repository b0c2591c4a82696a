package mailserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the mail server stand-in: what the main screen sends besides reading mail. A mailbox's
 * newsletters consent is kept; a sent mail is delivered unread into the Inbox of each recipient
 * that has a mailbox here, and a read copy goes into the sender's Sent.
 */
public class MainScreenRoutes {

    static void install(MailServer server) {
        server.route("api/v1/newsletters/consent", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            synchronized (server) {
                mailbox.newsletters = body.getBoolean("consent");
            }
            return MailServer.Reply.ok(new JSONObject());
        });
        server.route("api/v1/messages/send", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            String to = body.getString("to");
            long date = System.currentTimeMillis();
            synchronized (server) {
                for (String address : to.split(",")) {
                    MailServer.Mailbox recipient = server.mailboxes.get(address.trim());
                    if (recipient != null) {
                        recipient.messages.add(new MailRoutes.Message(MessageActionRoutes.deliveryFolder(recipient, mailbox.login), mailbox.login,
                                recipient.login, body.getString("subject"), body.getString("body"), date));
                    }
                }
                MailRoutes.Message sent = new MailRoutes.Message(MailRoutes.SENT, mailbox.login, to,
                        body.getString("subject"), body.getString("body"), date);
                sent.unread = false;
                mailbox.messages.add(sent);
            }
            return MailServer.Reply.ok(new JSONObject());
        });
    }

    /**
     * The consent the mailbox gave; null while it gave none.
     */
    public static Boolean getNewslettersConsent(MailServer server, String login) {
        synchronized (server) {
            return server.mailboxes.get(login).newsletters;
        }
    }

    /**
     * The subjects of the mail in the mailbox's folder.
     */
    public static List<String> subjects(MailServer server, String login, long folder) {
        List<String> subjects = new ArrayList<>();
        synchronized (server) {
            for (MailRoutes.Message message : server.mailboxes.get(login).messages) {
                if (message.folder == folder) {
                    subjects.add(message.subject);
                }
            }
        }
        return subjects;
    }
}
