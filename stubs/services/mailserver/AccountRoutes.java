/*
 * Installs two routes that each act on the mailbox server.authorized returns and answer an empty
 * object on success. The avatar checks run in order (empty, byte size, decodable, shortest side,
 * longest side), so the first one that fails names the error. The helpers getAvatar and getName
 * lock the server and fail on an unknown login.
 */
package mailserver;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * Part of the mail server stand-in: a mailbox's names and avatar upload. Empty names are refused;
 * an avatar must be a readable image of at most 1 MB, each side at least 100 and at most 4096
 * pixels, else the answer names the rule it broke. A test may have the uploads answer late.
 */
public final class AccountRoutes {
    static final int MAX_FILE_SIZE = 1 << 20;
    static final int MIN_SIDE = 100;
    static final int MAX_SIDE = 4096;
    private static final Map<MailServer, Long> UPLOAD_DELAYS = Collections.synchronizedMap(new WeakHashMap<>());

    private AccountRoutes() {
    }

    static void install(MailServer server) {
        server.route("api/v1/user/name", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            String firstName = body.optString("first_name").trim();
            String lastName = body.optString("last_name").trim();
            if (firstName.isEmpty() || lastName.isEmpty()) {
                return MailServer.Reply.error(400, "A name can't be empty");
            }
            mailbox.firstName = firstName;
            mailbox.lastName = lastName;
            return MailServer.Reply.ok(new JSONObject());
        });
        server.route("api/v1/user/avatar", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            try {
                Thread.sleep(UPLOAD_DELAYS.getOrDefault(server, 0L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] file = Base64.getDecoder().decode(body.optString("image"));
            if (file.length == 0) {
                return MailServer.Reply.error(400, "NO_IMAGES_SEND");
            } else if (file.length > MAX_FILE_SIZE) {
                return MailServer.Reply.error(400, "AVATAR_FILE_SIZE_LIMIT_EXCEEDED");
            }
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(file));
            } catch (IOException e) {
                image = null;
            }
            if (image == null) {
                return MailServer.Reply.error(400, "UNKNOWN_FORMAT");
            } else if (Math.min(image.getWidth(), image.getHeight()) < MIN_SIDE) {
                return MailServer.Reply.error(400, "PHOTO_TOO_SMALL");
            } else if (Math.max(image.getWidth(), image.getHeight()) > MAX_SIDE) {
                return MailServer.Reply.error(400, "AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED");
            }
            mailbox.avatar = file;
            return MailServer.Reply.ok(new JSONObject());
        });
    }

    /**
     * Avatar uploads answer after this long.
     */
    public static void delayUploads(MailServer server, long millis) {
        UPLOAD_DELAYS.put(server, millis);
    }

    public static byte[] getAvatar(MailServer server, String login) {
        synchronized (server) {
            return server.mailboxes.get(login).avatar;
        }
    }

    public static String getName(MailServer server, String login) {
        synchronized (server) {
            MailServer.Mailbox mailbox = server.mailboxes.get(login);
            return mailbox.firstName + " " + mailbox.lastName;
        }
    }
}
