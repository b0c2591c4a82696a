package mailserver;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the mail server stand-in: threads. Each copy a reply or forward delivers joins the
 * thread of the original it names ("sending_mode_message_id"): the original's id, or its thread.
 */
public final class ReplyRoutes {
    private static final Map<MailServer, Map<MailRoutes.Message, String>> THREADS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ReplyRoutes() {
    }

    static void install(MailServer server) {
        THREADS.put(server, Collections.synchronizedMap(new WeakHashMap<>()));
    }

    static void delivered(MailServer server, JSONObject mail, MailRoutes.Message message) {
        String originalId = mail.optString("sending_mode_message_id", null);
        if (originalId == null) {
            return;
        }
        Map<MailRoutes.Message, String> threads = THREADS.get(server);
        String thread = originalId;
        synchronized (threads) {
            for (Map.Entry<MailRoutes.Message, String> entry : threads.entrySet()) {
                if (entry.getKey().id.equals(originalId)) {
                    thread = entry.getValue();
                }
            }
            threads.put(message, thread);
        }
    }

    /**
     * The thread of the message with this subject in the mailbox's folder; null when it is in none.
     */
    public static String threadOf(MailServer server, String login, long folder, String subject) {
        for (MailRoutes.Message message : server.mailboxes.get(login).messages) {
            if (message.folder == folder && message.subject.equals(subject)) {
                return THREADS.get(server).get(message);
            }
        }
        return null;
    }
}
