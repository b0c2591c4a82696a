package mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the mail server, which can't be had here: a small HTTP server on a free loopback
 * port that keeps accounts, sessions and mail in memory and does the work each request asks.
 * Requests are JSON bodies posted to /api/...; a mailbox's requests carry its login and token.
 * Tests and the start command set up state through the Java methods.
 */
public class MailServer {
    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    final Map<String, Mailbox> mailboxes = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();

    /**
     * One request's work: the body in, the answer out.
     */
    interface Route {
        Reply handle(JSONObject body) throws JSONException;
    }

    /**
     * An answer: HTTP status and JSON body.
     */
    static class Reply {
        final int code;
        final JSONObject body;

        Reply(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }

        static Reply ok(JSONObject body) {
            return new Reply(200, body);
        }

        static Reply error(int code, String message) throws JSONException {
            return new Reply(code, new JSONObject().put("error", message));
        }
    }

    /**
     * A mailbox's state.
     */
    public static class Mailbox {
        public final String login;
        String password;
        long tokenTtl = 3600;
        final Map<Long, FolderRoutes.Folder> folders = MailRoutes.standardFolders();
        final List<MailRoutes.Message> messages = new ArrayList<>();
        String firstName = "";
        String lastName = "";
        final Map<String, MoneyRoutes.Transfer> transfers = new HashMap<>();
        byte[] avatar;
        List<PushFilterRoutes.Filter> pushFilters;
        final Map<Long, FilterRoutes.Filter> filters = new LinkedHashMap<>();
        Boolean newsletters;
        String phone;
        final java.util.Set<String> spamSenders = new java.util.HashSet<>();
        final Map<String, List<AttachRoutes.Attachment>> attaches = new HashMap<>();
        final AttachRoutes.Cloud cloud = new AttachRoutes.Cloud();

        Mailbox(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    private MailServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        route("api/v1/auth", this::signIn);
        route("api/v1/clicker/token", body -> {
            Mailbox mailbox = authorized(body);
            return mailbox == null ? unauthorized() : Reply.ok(new JSONObject()
                    .put("token", UUID.randomUUID().toString()).put("ttl", mailbox.tokenTtl));
        });
        ConfigRoutes.install(this);
        FolderRoutes.install(this);
        MoneyRoutes.install(this);
        AvatarRoutes.install(this, http);
        MailRoutes.install(this);
        FolderEditRoutes.install(this);
        PushFilterRoutes.install(this);
        FilterRoutes.install(this);
        MainScreenRoutes.install(this);
        SessionRoutes.install(this);
        SubscriptionRoutes.install(this);
        RegistrationRoutes.install(this);
        SendRoutes.install(this);
        AccountRoutes.install(this);
        PhoneRoutes.install(this);
        MessageActionRoutes.install(this);
        PersonalDataRoutes.install(this);
        AccountDeleteRoutes.install(this);
        AttachRoutes.install(this, http);
        ReplyRoutes.install(this);
    }

    public static MailServer start() throws IOException {
        MailServer server = new MailServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The base URL the app's "server_url" setting takes.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    void route(String path, Route route) {
        routes.put("/" + path, route);
    }

    public synchronized Mailbox addMailbox(String login, String password) {
        Mailbox mailbox = new Mailbox(login, password);
        mailboxes.put(login, mailbox);
        return mailbox;
    }

    /**
     * A session token for the mailbox, as a sign-in would give.
     */
    public synchronized String openSession(String login) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, login);
        return token;
    }

    /**
     * Ends the mailbox's sessions but the one with the kept token.
     */
    synchronized void endOtherSessions(String login, String keptToken) {
        sessions.entrySet().removeIf(e -> e.getValue().equals(login) && !e.getKey().equals(keptToken));
    }

    private Reply signIn(JSONObject body) throws JSONException {
        Mailbox mailbox = mailboxes.get(body.optString("login"));
        if (mailbox == null || !mailbox.password.equals(body.optString("password"))) {
            return Reply.error(403, "Wrong login or password");
        }
        return Reply.ok(new JSONObject().put("token", openSession(mailbox.login)));
    }

    /**
     * The mailbox whose login and live session token the request carries, or null.
     */
    synchronized Mailbox authorized(JSONObject body) {
        String login = body.optString("login");
        return login.equals(sessions.get(body.optString("token"))) ? mailboxes.get(login) : null;
    }

    static Reply unauthorized() throws JSONException {
        return Reply.error(401, "Session expired");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Route route = routes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                reply = Reply.error(404, "No such method");
            } else {
                String text = read(exchange.getRequestBody());
                synchronized (this) {
                    reply = route.handle(new JSONObject(text.isEmpty() ? "{}" : text));
                }
            }
        } catch (JSONException e) {
            reply = new Reply(400, new JSONObject());
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
