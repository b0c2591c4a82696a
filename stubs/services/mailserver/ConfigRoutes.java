package mailserver;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the mail server stand-in: the remote configurations. It keeps one configuration per source
 * ("omicron", "rb"), empty until a test sets it, and answers each source's request with it.
 */
public class ConfigRoutes {
    private static final Map<MailServer, Map<String, JSONObject>> CONFIGURATIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    static void install(MailServer server) {
        Map<String, JSONObject> configurations = new HashMap<>();
        CONFIGURATIONS.put(server, configurations);
        for (String source : new String[]{"omicron", "rb"}) {
            server.route("api/v1/config/" + source, body -> MailServer.Reply.ok(new JSONObject()
                    .put("config", configurations.getOrDefault(source, new JSONObject()))));
        }
    }

    /**
     * Sets the configuration the server answers for a source.
     */
    public static void setConfiguration(MailServer server, String source, JSONObject configuration) {
        synchronized (server) {
            CONFIGURATIONS.get(server).put(source, configuration);
        }
    }
}
