package mailserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the mail server stand-in: a mailbox ends its other sessions; the session whose token
 * the request carries stays.
 */
public class SessionRoutes {

    static void install(MailServer server) {
        server.route("api/v1/sessions/terminate", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            server.endOtherSessions(mailbox.login, body.getString("token"));
            return MailServer.Reply.ok(new JSONObject());
        });
    }

    /**
     * Another device ends the mailbox's sessions: every token given before is refused.
     */
    public static void endSessions(MailServer server, String login) {
        server.endOtherSessions(login, server.openSession(login));
    }

    /**
     * Whether the server takes the token as a live session of the mailbox.
     */
    public static boolean isLive(MailServer server, String login, String token) throws JSONException {
        return server.authorized(new JSONObject().put("login", login).put("token", token)) != null;
    }
}
