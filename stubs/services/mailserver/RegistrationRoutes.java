package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Part of the mail server stand-in: registration of a new mailbox by phone, and the invitations
 * its owner sends. A code is "sent by SMS" to a phone (kept here, a test reads it); the right code
 * gives a phone token, which checks addresses, finds free ones by name and registers one mailbox.
 * A registered mailbox gets a password of the server's, its names and the phone.
 */
public final class RegistrationRoutes {
    private static final Map<MailServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Random RANDOM = new Random();

    private RegistrationRoutes() {
    }

    /**
     * One server's codes, tokens and invitations.
     */
    private static class State {
        final Map<String, String> codes = new HashMap<>();
        final Map<String, String> tokens = new HashMap<>();
        final Map<String, List<String>> invited = new HashMap<>();
    }

    static void install(MailServer server) {
        State state = new State();
        STATES.put(server, state);
        server.route("api/v1/registration/phone/code", body -> {
            String phone = body.optString("phone");
            if (!phone.matches("\\+?[0-9]{7,15}")) {
                return MailServer.Reply.error(400, "Invalid phone number");
            }
            state.codes.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
            return MailServer.Reply.ok(new JSONObject().put("length", 6));
        });
        server.route("api/v1/registration/phone/confirm", body -> {
            String phone = body.optString("phone");
            if (!state.codes.containsKey(phone)) {
                return MailServer.Reply.error(400, "Request a code first");
            }
            if (!state.codes.get(phone).equals(body.optString("code"))) {
                return MailServer.Reply.error(400, "Wrong code");
            }
            state.codes.remove(phone);
            String token = UUID.randomUUID().toString();
            state.tokens.put(token, phone);
            return MailServer.Reply.ok(new JSONObject().put("phone_token", token));
        });
        server.route("api/v1/registration/email/check", body -> {
            if (!state.tokens.containsKey(body.optString("phone_token"))) {
                return phoneNotConfirmed();
            }
            return MailServer.Reply.ok(new JSONObject()
                    .put("available", !server.mailboxes.containsKey(body.optString("email"))));
        });
        server.route("api/v1/registration/email/alternatives", body -> {
            if (!state.tokens.containsKey(body.optString("phone_token"))) {
                return phoneNotConfirmed();
            }
            return MailServer.Reply.ok(new JSONObject().put("emails", new JSONArray(alternatives(server, body))));
        });
        server.route("api/v1/registration/register", body -> register(server, state, body));
        server.route("api/v1/invitations/send", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            JSONArray emails = body.getJSONArray("emails");
            if (emails.length() == 0 || emails.length() > 100) {
                return MailServer.Reply.error(400, "Invite 1 to 100 addresses");
            }
            List<String> invited = state.invited.computeIfAbsent(mailbox.login, login -> new ArrayList<>());
            for (int i = 0; i < emails.length(); i++) {
                invited.add(emails.getString(i));
            }
            return MailServer.Reply.ok(new JSONObject().put("invited", emails.length()));
        });
    }

    private static MailServer.Reply phoneNotConfirmed() throws JSONException {
        return new MailServer.Reply(403, new JSONObject().put("error", "Phone not confirmed")
                .put("errors", new JSONArray().put("PHONE_NOT_CONFIRMED")));
    }

    /**
     * Free addresses on the asked address's domain made of the names: first.last, last.first,
     * then first.last with a number.
     */
    private static List<String> alternatives(MailServer server, JSONObject body) {
        String email = body.optString("email");
        String domain = email.substring(email.indexOf('@') + 1);
        String first = body.optString("first_name").toLowerCase();
        String last = body.optString("last_name").toLowerCase();
        List<String> free = new ArrayList<>();
        List<String> candidates = new ArrayList<>();
        candidates.add(first + "." + last);
        candidates.add(last + "." + first);
        for (int n = 1; n <= 9; n++) {
            candidates.add(first + "." + last + n);
        }
        for (String login : candidates) {
            String address = login + "@" + domain;
            if (free.size() < 3 && !server.mailboxes.containsKey(address)) {
                free.add(address);
            }
        }
        return free;
    }

    /**
     * Creates the mailbox; the phone token is used up. A refusal names the form's errors.
     */
    private static MailServer.Reply register(MailServer server, State state, JSONObject body) throws JSONException {
        String phone = state.tokens.get(body.optString("phone_token"));
        if (phone == null) {
            return phoneNotConfirmed();
        }
        String email = body.optString("email");
        JSONArray errors = new JSONArray();
        if (body.optString("first_name").isEmpty()) {
            errors.put("EMPTY_FIRST_NAME");
        }
        if (body.optString("last_name").isEmpty()) {
            errors.put("EMPTY_LAST_NAME");
        }
        if (!email.matches("[A-Za-z0-9._-]+@[A-Za-z0-9.-]+\\.[A-Za-z]+")) {
            errors.put("INVALID_EMAIL");
        } else if (server.mailboxes.containsKey(email)) {
            errors.put("EMAIL_EXISTS");
        }
        if (errors.length() > 0) {
            return new MailServer.Reply(400, new JSONObject().put("error", "Refused").put("errors", errors));
        }
        state.tokens.remove(body.optString("phone_token"));
        String password = UUID.randomUUID().toString().substring(0, 12);
        MailServer.Mailbox mailbox = server.addMailbox(email, password);
        mailbox.firstName = body.optString("first_name");
        mailbox.lastName = body.optString("last_name");
        mailbox.phone = phone.replaceAll("\\D", "");
        return MailServer.Reply.ok(new JSONObject().put("password", password));
    }

    /**
     * The code last sent to the phone, as the SMS would tell it; null when none is pending.
     */
    public static String code(MailServer server, String phone) {
        synchronized (server) {
            return STATES.get(server).codes.get(phone);
        }
    }

    /**
     * The addresses the mailbox invited, in order.
     */
    public static List<String> invited(MailServer server, String login) {
        synchronized (server) {
            return new ArrayList<>(STATES.get(server).invited.getOrDefault(login, new ArrayList<>()));
        }
    }
}
