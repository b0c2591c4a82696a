package mailserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Part of the mail server stand-in: a mailbox's phone and its change. A code (6 digits by SMS, 4
 * by call) goes to the current phone; the right one confirms it, and its token lets a code go to
 * the new number, whose right code makes it the mailbox's phone. A code allows 3 tries. Codes go
 * nowhere: a test reads the last one sent to a phone here.
 */
public final class PhoneRoutes {
    static final int SMS_CODE_LENGTH = 6;
    static final int CALL_CODE_LENGTH = 4;
    static final int WAIT_SECONDS = 60;
    static final int ATTEMPTS = 3;
    private static final Map<MailServer, Map<String, Check>> CHECKS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A code sent to a phone, under its token.
     */
    static class Check {
        final String login;
        final String phone;
        final boolean newPhone;
        String code;
        int attempts;
        boolean confirmed;

        Check(String login, String phone, boolean newPhone) {
            this.login = login;
            this.phone = phone;
            this.newPhone = newPhone;
        }
    }

    private PhoneRoutes() {
    }

    static void install(MailServer server) {
        Map<String, Check> checks = new HashMap<>();
        CHECKS.put(server, checks);
        server.route("api/v1/phone/code", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            return mailbox.phone == null ? MailServer.Reply.error(400, "invalid_phone")
                    : send(checks, new Check(mailbox.login, mailbox.phone, false), SMS_CODE_LENGTH);
        });
        server.route("api/v1/phone/call", body -> call(server, checks, body, false));
        server.route("api/v1/phone/change/call", body -> call(server, checks, body, true));
        server.route("api/v1/phone/check", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            MailServer.Reply refused = verify(checks, mailbox, body, false);
            return refused != null ? refused : MailServer.Reply.ok(new JSONObject().put("login_id", body.getString("reg_token")));
        });
        server.route("api/v1/phone/change", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            Check confirmed = checks.get(body.optString("reg_token"));
            String phone = body.optString("phone").replaceAll("\\D", "");
            if (confirmed == null || !confirmed.confirmed || confirmed.newPhone || !confirmed.login.equals(mailbox.login)) {
                return MailServer.Reply.error(400, "not_confirmed");
            } else if (phone.length() < 10 || phone.length() > 15) {
                return MailServer.Reply.error(400, "invalid_phone");
            } else if (phone.equals(mailbox.phone)) {
                return MailServer.Reply.error(400, "same_phone");
            }
            return send(checks, new Check(mailbox.login, phone, true), SMS_CODE_LENGTH);
        });
        server.route("api/v1/phone/change/check", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            MailServer.Reply refused = verify(checks, mailbox, body, true);
            if (refused != null) {
                return refused;
            }
            mailbox.phone = checks.get(body.getString("reg_token")).phone;
            checks.values().removeIf(check -> check.login.equals(mailbox.login));
            return MailServer.Reply.ok(new JSONObject().put("phone", mailbox.phone));
        });
    }

    private static MailServer.Reply send(Map<String, Check> checks, Check check, int length) throws JSONException {
        StringBuilder code = new StringBuilder();
        while (code.length() < length) {
            code.append(RANDOM.nextInt(10));
        }
        check.code = code.toString();
        String token = UUID.randomUUID().toString();
        checks.put(token, check);
        return MailServer.Reply.ok(new JSONObject().put("reg_token", token).put("length", length).put("wait", WAIT_SECONDS));
    }

    /**
     * A new code by call for the check under the token, which it replaces.
     */
    private static MailServer.Reply call(MailServer server, Map<String, Check> checks, JSONObject body, boolean newPhone) throws JSONException {
        MailServer.Mailbox mailbox = server.authorized(body);
        if (mailbox == null) {
            return MailServer.unauthorized();
        }
        Check check = checks.get(body.optString("reg_token"));
        if (check == null || check.newPhone != newPhone || !check.login.equals(mailbox.login)) {
            return MailServer.Reply.error(400, "expired");
        }
        checks.remove(body.getString("reg_token"));
        return send(checks, new Check(check.login, check.phone, newPhone), CALL_CODE_LENGTH);
    }

    /**
     * Null when the code is right (the check is then confirmed), else the refusal; the last wrong
     * try ends the check.
     */
    private static MailServer.Reply verify(Map<String, Check> checks, MailServer.Mailbox mailbox, JSONObject body, boolean newPhone) throws JSONException {
        Check check = checks.get(body.optString("reg_token"));
        if (check == null || check.newPhone != newPhone || !check.login.equals(mailbox.login)) {
            return MailServer.Reply.error(400, "expired");
        }
        if (check.code.equals(body.optString("code"))) {
            check.confirmed = true;
            return null;
        }
        if (++check.attempts >= ATTEMPTS) {
            checks.remove(body.getString("reg_token"));
            return MailServer.Reply.error(400, "attempts_exceeded");
        }
        return MailServer.Reply.error(400, "wrong_code");
    }

    /**
     * The last code sent to the phone (digits only).
     */
    public static String lastCode(MailServer server, String phone) {
        synchronized (server) {
            String code = null;
            for (Check check : CHECKS.get(server).values()) {
                if (check.phone.equals(phone)) {
                    code = check.code;
                }
            }
            return code;
        }
    }

    public static void setPhone(MailServer server, String login, String phone) {
        synchronized (server) {
            server.mailboxes.get(login).phone = phone;
        }
    }

    public static String getPhone(MailServer server, String login) {
        synchronized (server) {
            return server.mailboxes.get(login).phone;
        }
    }
}
