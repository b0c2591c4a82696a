package mailserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the mail server stand-in: what the main screen sends besides reading mail. A mailbox's
 * newsletters consent is kept (sending is SendRoutes').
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
