package mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the mail server stand-in: the mailboxes' avatars. GET /avatar?email=... answers the
 * mailbox's image bytes, or 404 when the mailbox or its avatar is missing. It counts the images
 * it served per mailbox; a test sets the images and reads the counts.
 */
public final class AvatarRoutes {
    private static final Map<MailServer, Map<String, Integer>> SERVED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private AvatarRoutes() {
    }

    static void install(MailServer server, HttpServer http) {
        Map<String, Integer> served = new HashMap<>();
        SERVED.put(server, served);
        http.createContext("/avatar", exchange -> serve(server, served, exchange));
    }

    private static void serve(MailServer server, Map<String, Integer> served, HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String email = query != null && query.startsWith("email=")
                ? URLDecoder.decode(query.substring("email=".length()), StandardCharsets.UTF_8.name()) : "";
        byte[] image;
        synchronized (server) {
            MailServer.Mailbox mailbox = server.mailboxes.get(email);
            image = mailbox == null ? null : mailbox.avatar;
            if (image != null) {
                served.merge(email, 1, Integer::sum);
            }
        }
        if (image == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    public static void setAvatar(MailServer server, String login, byte[] image) {
        synchronized (server) {
            server.mailboxes.get(login).avatar = image;
        }
    }

    /**
     * How many times the mailbox's avatar was served.
     */
    public static int served(MailServer server, String login) {
        synchronized (server) {
            return SERVED.get(server).getOrDefault(login, 0);
        }
    }
}
