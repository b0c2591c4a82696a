package mailserver;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the mail server stand-in: whether a mailbox keeps its personal data from processing.
 * The newsletters consent has its own route (MainScreenRoutes).
 */
public class PersonalDataRoutes {
    private static final Map<MailServer.Mailbox, Boolean> DENIED = Collections.synchronizedMap(new WeakHashMap<>());

    static void install(MailServer server) {
        server.route("api/v1/personal_data", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            DENIED.put(mailbox, body.getBoolean("deny"));
            return MailServer.Reply.ok(new JSONObject());
        });
    }

    public static boolean isDenied(MailServer server, String login) {
        synchronized (server) {
            return DENIED.getOrDefault(server.mailboxes.get(login), false);
        }
    }
}
