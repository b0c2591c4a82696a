/*
 * Keeps each mailbox's attachments in a map keyed by message id, and its cloud files in the order
 * they were saved; the test helpers change both while holding the server's lock. The download
 * context runs directly on the HTTP server and takes that lock itself: it answers 401 with no
 * session, 400 with an empty body when the request is not JSON, and otherwise the attachment's own
 * content type. The cloud save stops at the first attachment that would exceed the quota and keeps
 * the ones already copied; an unknown or lost attachment answers 500 even after earlier ones were
 * copied. Each folder is named from the message's subject and the first eight characters of its
 * id.
 */
package mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Part of the mail server stand-in: the messages' attachments and the mailboxes' cloud. A message's
 * body lists its attachments. POST /api/v1/attaches/download (message, attach) answers the bytes
 * with their length; a message (or attachment) that is gone, 404; content that was lost, 500.
 * The cloud save (attaches of a message) copies them in order into the message's cloud folder
 * while they fit the quota: none fits, 507; a lost one, 500.
 */
public final class AttachRoutes {

    private AttachRoutes() {
    }

    /**
     * An attachment of a message; its content is null once lost.
     */
    public static class Attachment {
        public final String id = UUID.randomUUID().toString();
        final String name;
        final String contentType;
        final int size;
        byte[] content;

        Attachment(String name, String contentType, byte[] content) {
            this.name = name;
            this.contentType = contentType;
            this.content = content;
            size = content.length;
        }
    }

    /**
     * A mailbox's cloud: its files by path, within the quota in bytes.
     */
    static class Cloud {
        long quota = 1 << 20;
        final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    static void install(MailServer server, HttpServer http) {
        http.createContext("/api/v1/attaches/download", exchange -> download(server, exchange));
        server.route("api/v1/cloud/save", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            MailRoutes.Message message = find(mailbox, body.optString("message"));
            JSONArray ids = body.getJSONArray("attaches");
            JSONArray saved = new JSONArray();
            for (int i = 0; message != null && i < ids.length(); i++) {
                Attachment attachment = attachment(mailbox, message, ids.getString(i));
                if (attachment == null || attachment.content == null) {
                    return MailServer.Reply.error(500, "Could not read the attachment");
                }
                long used = mailbox.cloud.files.values().stream().mapToLong(file -> file.length).sum();
                if (used + attachment.content.length > mailbox.cloud.quota) {
                    break;
                }
                mailbox.cloud.files.put(folder(message) + "/" + attachment.name, attachment.content);
                saved.put(attachment.name);
            }
            if (message == null) {
                return MailServer.Reply.error(404, "No such message");
            }
            return saved.length() == 0 ? MailServer.Reply.error(507, "Cloud is full")
                    : MailServer.Reply.ok(new JSONObject().put("folder", folder(message)).put("saved", saved));
        });
    }

    private static String folder(MailRoutes.Message message) {
        return message.subject + " (" + message.id.substring(0, 8) + ")";
    }

    /**
     * The attachments listed with a message's body.
     */
    static JSONArray list(MailServer.Mailbox mailbox, String messageId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Attachment attachment : mailbox.attaches.getOrDefault(messageId, new ArrayList<>())) {
            list.put(new JSONObject().put("id", attachment.id).put("name", attachment.name)
                    .put("content_type", attachment.contentType).put("size", attachment.size));
        }
        return list;
    }

    private static MailRoutes.Message find(MailServer.Mailbox mailbox, String id) {
        return mailbox.messages.stream().filter(message -> message.id.equals(id)).findFirst().orElse(null);
    }

    private static Attachment attachment(MailServer.Mailbox mailbox, MailRoutes.Message message, String id) {
        return mailbox.attaches.getOrDefault(message.id, new ArrayList<>()).stream()
                .filter(attachment -> attachment.id.equals(id)).findFirst().orElse(null);
    }

    private static void download(MailServer server, HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (server) {
                MailServer.Mailbox mailbox = server.authorized(body);
                MailRoutes.Message message = mailbox == null ? null : find(mailbox, body.optString("message"));
                Attachment attachment = message == null ? null : attachment(mailbox, message, body.optString("attach"));
                if (attachment == null || attachment.content == null) {
                    code = mailbox == null ? 401 : attachment == null ? 404 : 500;
                    answer = new JSONObject().put("error", code == 401 ? "Session expired" : code == 404
                            ? "No such message" : "Could not read the attachment").toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    answer = attachment.content;
                    type = attachment.contentType;
                }
            }
        } catch (JSONException e) {
            code = 400;
            answer = new byte[0];
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Attaches a file to the mailbox's message.
     */
    public static Attachment addAttachment(MailServer server, String login, MailRoutes.Message message,
                                           String name, String contentType, byte[] content) {
        synchronized (server) {
            Attachment attachment = new Attachment(name, contentType, content);
            server.mailboxes.get(login).attaches.computeIfAbsent(message.id, id -> new ArrayList<>()).add(attachment);
            return attachment;
        }
    }

    /**
     * The attachment's content is lost from the server's storage.
     */
    public static void loseContent(MailServer server, Attachment attachment) {
        synchronized (server) {
            attachment.content = null;
        }
    }

    /**
     * The message is deleted, as by another client.
     */
    public static void deleteMessage(MailServer server, String login, MailRoutes.Message message) {
        synchronized (server) {
            server.mailboxes.get(login).messages.remove(message);
        }
    }

    /**
     * A small picture, a black square, as PNG bytes.
     */
    public static byte[] samplePng() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static void setCloudQuota(MailServer server, String login, long quota) {
        synchronized (server) {
            server.mailboxes.get(login).cloud.quota = quota;
        }
    }

    /**
     * The paths of the mailbox's cloud files.
     */
    public static List<String> cloudFiles(MailServer server, String login) {
        synchronized (server) {
            return new ArrayList<>(server.mailboxes.get(login).cloud.files.keySet());
        }
    }
}
