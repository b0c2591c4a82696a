package mailserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Part of the mail server stand-in: deleting a mailbox. A code request (by SMS, or by a call that
 * replaces it) keeps a new six-digit code under a new token; the right code deletes the mailbox and
 * ends its sessions, and the third wrong one drops the request.
 */
public class AccountDeleteRoutes {
    private static final Map<MailServer, Map<String, Request>> REQUESTS = Collections.synchronizedMap(new WeakHashMap<>());

    private static class Request {
        final String login;
        final String code = String.format("%06d", new Random().nextInt(1000000));
        int wrong;

        Request(String login) {
            this.login = login;
        }
    }

    static void install(MailServer server) {
        Map<String, Request> requests = new HashMap<>();
        REQUESTS.put(server, requests);
        server.route("api/v1/account/delete/code", body -> newCode(server, body, 60));
        server.route("api/v1/account/delete/call", body -> newCode(server, body, 120));
        server.route("api/v1/account/delete/confirm", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            Request request = requests.get(body.optString("reg_token"));
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            if (request == null || !request.login.equals(mailbox.login)) {
                return MailServer.Reply.error(400, "Request a code first");
            }
            if (!request.code.equals(body.optString("code"))) {
                if (++request.wrong < 3) {
                    return error("Wrong code", "wrong_code");
                }
                requests.remove(body.getString("reg_token"));
                return error("Too many attempts. Request a new code", "attempts_exceeded");
            }
            requests.remove(body.getString("reg_token"));
            server.mailboxes.remove(mailbox.login);
            server.endOtherSessions(mailbox.login, null);
            return MailServer.Reply.ok(new JSONObject());
        });
    }

    private static MailServer.Reply newCode(MailServer server, JSONObject body, int waitSeconds) throws JSONException {
        MailServer.Mailbox mailbox = server.authorized(body);
        if (mailbox == null) {
            return MailServer.unauthorized();
        }
        REQUESTS.get(server).remove(body.optString("reg_token"));
        String token = UUID.randomUUID().toString();
        REQUESTS.get(server).put(token, new Request(mailbox.login));
        return MailServer.Reply.ok(new JSONObject().put("reg_token", token).put("code_length", 6).put("code_wait", waitSeconds));
    }

    private static MailServer.Reply error(String message, String type) throws JSONException {
        return new MailServer.Reply(400, new JSONObject().put("error", message).put("type", type));
    }

    /**
     * The code of the mailbox's pending deletion, as the SMS or the call tells it; null with none.
     */
    public static String codeOf(MailServer server, String login) {
        synchronized (server) {
            return REQUESTS.get(server).values().stream().filter(r -> r.login.equals(login)).map(r -> r.code).findFirst().orElse(null);
        }
    }

    public static boolean exists(MailServer server, String login) {
        synchronized (server) {
            return server.mailboxes.containsKey(login);
        }
    }
}
