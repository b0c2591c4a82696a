package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the mail server stand-in: a mailbox's push filters, one per folder and a few for social
 * networks and services, all on at first; the app lists them and turns them on and off.
 */
public class PushFilterRoutes {

    /**
     * One filter: the server's id, its type (the app's PushFilter.Type name), title and state.
     */
    static class Filter {
        final String id;
        final String type;
        final String title;
        boolean state = true;

        Filter(String id, String type, String title) {
            this.id = id;
            this.type = type;
            this.title = title;
        }
    }

    static void install(MailServer server) {
        server.route("api/v1/push/filters", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            JSONArray array = new JSONArray();
            for (Filter filter : filters(mailbox)) {
                array.put(new JSONObject().put("id", filter.id).put("type", filter.type)
                        .put("title", filter.title).put("state", filter.state));
            }
            return MailServer.Reply.ok(new JSONObject().put("filters", array));
        });
        server.route("api/v1/push/filters/set", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            for (Filter filter : filters(mailbox)) {
                if (filter.id.equals(body.getString("id"))) {
                    filter.state = body.getBoolean("state");
                    return MailServer.Reply.ok(new JSONObject());
                }
            }
            return MailServer.Reply.error(404, "No such filter");
        });
    }

    /**
     * The mailbox's filters, made from its folders on first use.
     */
    static List<Filter> filters(MailServer.Mailbox mailbox) {
        if (mailbox.pushFilters == null) {
            mailbox.pushFilters = new ArrayList<>();
            for (FolderRoutes.Folder folder : mailbox.folders.values()) {
                mailbox.pushFilters.add(new Filter("folder-" + folder.id, "FOLDER", folder.name));
            }
            mailbox.pushFilters.add(new Filter("social-networks", "SOCIAL", "Social networks"));
            mailbox.pushFilters.add(new Filter("service-shops", "SERVICE", "Shops"));
            mailbox.pushFilters.add(new Filter("service-travel", "SERVICE", "Travel"));
        }
        return mailbox.pushFilters;
    }

    /**
     * Whether the mailbox's filter with this id is on.
     */
    public static boolean isOn(MailServer server, String login, String id) {
        synchronized (server) {
            for (Filter filter : filters(server.mailboxes.get(login))) {
                if (filter.id.equals(id)) {
                    return filter.state;
                }
            }
            throw new IllegalArgumentException(id);
        }
    }
}
