package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the mail server stand-in: a mailbox's mail filters. A sender belongs to at most one
 * filter: a create or update leaves out the senders another filter already has and names them in
 * "already_exists"; with no sender left it is refused (HTTP 409). A filter applied to the inbox
 * moves the Inbox's mail of its senders to its folder at once (marked read if it marks read).
 */
public class FilterRoutes {
    private static long nextId = 1;
    private static int lists;

    /**
     * A filter: mail from its senders goes to the folder, read or not.
     */
    public static class Filter {
        final long id;
        final List<String> from = new ArrayList<>();
        long folder;
        boolean read;
        boolean applyToInbox;

        Filter(long id) {
            this.id = id;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("from", new JSONArray(from)).put("folder", folder)
                    .put("read", read).put("apply_to_inbox", applyToInbox);
        }
    }

    static void install(MailServer server) {
        server.route("api/v1/filters", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            lists++;
            JSONArray filters = new JSONArray();
            for (Filter filter : mailbox.filters.values()) {
                filters.put(filter.toJson());
            }
            return MailServer.Reply.ok(new JSONObject().put("filters", filters));
        });
        server.route("api/v1/filters/get", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            Filter filter = mailbox.filters.get(body.getLong("id"));
            return filter == null ? MailServer.Reply.error(404, "No such filter")
                    : MailServer.Reply.ok(new JSONObject().put("filter", filter.toJson()));
        });
        server.route("api/v1/filters/create", body -> save(server, body, null));
        server.route("api/v1/filters/update", body -> save(server, body, body.getLong("id")));
        server.route("api/v1/filters/delete", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            JSONArray ids = body.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) {
                if (!mailbox.filters.containsKey(ids.getLong(i))) {
                    return MailServer.Reply.error(404, "No such filter");
                }
            }
            for (int i = 0; i < ids.length(); i++) {
                mailbox.filters.remove(ids.getLong(i));
            }
            return MailServer.Reply.ok(new JSONObject());
        });
    }

    /**
     * Creates (id null) or updates the filter from the request's senders, folder and flags.
     */
    private static MailServer.Reply save(MailServer server, JSONObject body, Long id) throws JSONException {
        MailServer.Mailbox mailbox = server.authorized(body);
        if (mailbox == null) {
            return MailServer.unauthorized();
        }
        if (id != null && !mailbox.filters.containsKey(id)) {
            return MailServer.Reply.error(404, "No such filter");
        }
        if (!mailbox.folders.containsKey(body.getLong("folder"))) {
            return MailServer.Reply.error(400, "No such folder");
        }
        List<String> from = new ArrayList<>();
        JSONArray exist = new JSONArray();
        JSONArray senders = body.getJSONArray("from");
        for (int i = 0; i < senders.length(); i++) {
            String sender = senders.getString(i);
            if (owner(mailbox.filters, sender, id) != null) {
                exist.put(sender);
            } else {
                from.add(sender);
            }
        }
        if (from.isEmpty()) {
            return new MailServer.Reply(409, new JSONObject().put("error", "Filters exist")
                    .put("already_exists", exist));
        }
        Filter filter = id == null ? new Filter(nextId++) : mailbox.filters.get(id);
        filter.from.clear();
        filter.from.addAll(from);
        filter.folder = body.getLong("folder");
        filter.read = body.optBoolean("read");
        filter.applyToInbox = body.optBoolean("apply_to_inbox");
        mailbox.filters.put(filter.id, filter);
        for (MailRoutes.Message message : mailbox.messages) {
            if (filter.applyToInbox && message.folder == MailRoutes.INBOX && from.contains(message.from)) {
                message.folder = filter.folder;
                message.unread &= !filter.read;
            }
        }
        return MailServer.Reply.ok(new JSONObject().put("id", filter.id).put("already_exists", exist));
    }

    private static Filter owner(Map<Long, Filter> filters, String sender, Long except) {
        for (Filter filter : filters.values()) {
            if (!Long.valueOf(filter.id).equals(except) && filter.from.contains(sender)) {
                return filter;
            }
        }
        return null;
    }

    /**
     * Adds a filter on the server, as another client would.
     */
    public static long addFilter(MailServer server, String login, long folder, String... from) {
        synchronized (server) {
            Filter filter = new Filter(nextId++);
            for (String sender : from) {
                filter.from.add(sender);
            }
            filter.folder = folder;
            server.mailboxes.get(login).filters.put(filter.id, filter);
            return filter.id;
        }
    }

    /**
     * Removes a filter on the server, as another client would.
     */
    public static void removeFilter(MailServer server, String login, long id) {
        synchronized (server) {
            server.mailboxes.get(login).filters.remove(id);
        }
    }

    /**
     * How many filter lists the server has given out.
     */
    public static int lists(MailServer server) {
        synchronized (server) {
            return lists;
        }
    }

    /**
     * The filters' senders on the server, per filter id.
     */
    public static Map<Long, List<String>> senders(MailServer server, String login) {
        synchronized (server) {
            Map<Long, List<String>> result = new java.util.LinkedHashMap<>();
            for (Filter filter : server.mailboxes.get(login).filters.values()) {
                result.put(filter.id, new ArrayList<>(filter.from));
            }
            return result;
        }
    }

    /**
     * The filter as the server answers it (id, from, folder, read, apply_to_inbox); null when it
     * has none with this id.
     */
    public static JSONObject filter(MailServer server, String login, long id) throws JSONException {
        synchronized (server) {
            Filter filter = server.mailboxes.get(login).filters.get(id);
            return filter == null ? null : filter.toJson();
        }
    }

    /**
     * The folder the message is in now.
     */
    public static long folderOf(MailServer server, MailRoutes.Message message) {
        synchronized (server) {
            return message.folder;
        }
    }
}
