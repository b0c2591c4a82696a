package mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the mail server stand-in: the messages' attachments and the mailboxes' cloud. A message's
 * body lists its attachments (id, name, size, content type). POST /api/v1/attaches/download
 * (login, token, message, attach) answers the attachment's bytes with their length; a message
 * that is gone answers 404 "No such message", an attachment whose content was lost 500. The cloud
 * save (message, attaches) copies the attachments, in order, into the cloud folder named after the
 * message while they fit the quota: none fits, 507 "Cloud is full"; a lost one, 500. Tests set up
 * the attachments and read the cloud through the Java methods.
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
        byte[] content;

        Attachment(String name, String contentType, byte[] content) {
            this.name = name;
            this.contentType = contentType;
            this.content = content;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("content_type", contentType)
                    .put("size", content == null ? 0 : content.length);
        }
    }

    /**
     * A mailbox's cloud: its files by path, within the quota in bytes.
     */
    static class Cloud {
        long quota = 1 << 20;
        final Map<String, byte[]> files = new LinkedHashMap<>();

        long used() {
            long used = 0;
            for (byte[] file : files.values()) {
                used += file.length;
            }
            return used;
        }
    }

    static void install(MailServer server, HttpServer http) {
        http.createContext("/api/v1/attaches/download", exchange -> download(server, exchange));
        server.route("api/v1/cloud/save", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            MailRoutes.Message message = find(mailbox, body.optString("message"));
            if (message == null) {
                return MailServer.Reply.error(404, "No such message");
            }
            String folder = message.subject + " (" + message.id.substring(0, 8) + ")";
            JSONArray ids = body.getJSONArray("attaches");
            JSONArray saved = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                Attachment attachment = attachment(mailbox, message, ids.getString(i));
                if (attachment == null || attachment.content == null) {
                    return MailServer.Reply.error(500, "Could not read the attachment");
                }
                if (mailbox.cloud.used() + attachment.content.length > mailbox.cloud.quota) {
                    break;
                }
                mailbox.cloud.files.put(folder + "/" + attachment.name, attachment.content);
                saved.put(attachment.name);
            }
            if (saved.length() == 0) {
                return MailServer.Reply.error(507, "Cloud is full");
            }
            return MailServer.Reply.ok(new JSONObject().put("folder", folder).put("saved", saved));
        });
    }

    /**
     * The attachments listed with a message's body.
     */
    static JSONArray list(MailServer.Mailbox mailbox, String messageId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Attachment attachment : mailbox.attaches.getOrDefault(messageId, new ArrayList<>())) {
            list.put(attachment.toJson());
        }
        return list;
    }

    private static MailRoutes.Message find(MailServer.Mailbox mailbox, String id) {
        for (MailRoutes.Message message : mailbox.messages) {
            if (message.id.equals(id)) {
                return message;
            }
        }
        return null;
    }

    private static Attachment attachment(MailServer.Mailbox mailbox, MailRoutes.Message message, String id) {
        for (Attachment attachment : mailbox.attaches.getOrDefault(message.id, new ArrayList<>())) {
            if (attachment.id.equals(id)) {
                return attachment;
            }
        }
        return null;
    }

    private static void download(MailServer server, HttpExchange exchange) throws IOException {
        int code;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            synchronized (server) {
                MailServer.Mailbox mailbox = server.authorized(body);
                MailRoutes.Message message = mailbox == null ? null : find(mailbox, body.optString("message"));
                Attachment attachment = message == null ? null : attachment(mailbox, message, body.optString("attach"));
                if (mailbox == null) {
                    code = 401;
                    answer = error("Session expired");
                } else if (message == null) {
                    code = 404;
                    answer = error("No such message");
                } else if (attachment == null) {
                    code = 404;
                    answer = error("No such attachment");
                } else if (attachment.content == null) {
                    code = 500;
                    answer = error("Could not read the attachment");
                } else {
                    code = 200;
                    answer = attachment.content;
                    type = attachment.contentType;
                }
            }
        } catch (JSONException e) {
            code = 400;
            answer = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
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
     * A small picture, a blue square, as PNG bytes.
     */
    public static byte[] samplePng() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, 0x3366cc);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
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
