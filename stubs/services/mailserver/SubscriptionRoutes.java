package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the mail server stand-in: a mailbox's paid subscriptions. Paying is a billing service
 * that is not rebuilt, so a mailbox has none until a test adds one; the route answers those paid
 * beyond now.
 */
public class SubscriptionRoutes {
    private static final Map<MailServer.Mailbox, List<JSONObject>> SUBSCRIPTIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    static void install(MailServer server) {
        server.route("api/v1/subscriptions", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            JSONArray active = new JSONArray();
            for (JSONObject subscription : SUBSCRIPTIONS.getOrDefault(mailbox, new ArrayList<>())) {
                if (subscription.getLong("paid_to") > System.currentTimeMillis()) {
                    active.put(subscription);
                }
            }
            return MailServer.Reply.ok(new JSONObject().put("subscriptions", active));
        });
    }

    /**
     * A subscription the mailbox paid for ("month" or "year") up to paidTo.
     */
    public static void addSubscription(MailServer server, String login, String id, String title, String price,
                                       String period, long paidTo, boolean canChange) throws JSONException {
        synchronized (server) {
            SUBSCRIPTIONS.computeIfAbsent(server.mailboxes.get(login), m -> new ArrayList<>()).add(new JSONObject()
                    .put("id", id).put("title", title).put("price", price).put("period", period)
                    .put("paid_to", paidTo).put("can_change", canChange));
        }
    }
}
