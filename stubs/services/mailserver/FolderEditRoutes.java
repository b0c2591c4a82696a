package mailserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Part of the mail server stand-in: creating, renaming and deleting a mailbox's own folders, and
 * emptying any folder or marking all its messages read or unread. The standard folders can't be renamed or deleted; a locked protected folder
 * is refused with 403 until its password opened it for the session; deleting or emptying a folder
 * deletes its messages.
 */
public class FolderEditRoutes {

    static void install(MailServer server) {
        server.route("api/v1/folders/create", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            String name = body.optString("name");
            if (name.trim().isEmpty() || isTaken(mailbox, name)) {
                return MailServer.Reply.error(400, "Bad folder name");
            }
            long id = 1;
            for (long existing : mailbox.folders.keySet()) {
                if (!isStandard(existing) && existing >= id) {
                    id = existing + 1;
                }
            }
            mailbox.folders.put(id, new FolderRoutes.Folder(id, name, null));
            return MailServer.Reply.ok(new JSONObject().put("id", id));
        });
        server.route("api/v1/folders/rename", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            MailServer.Reply refused = refuse(mailbox, body);
            if (refused != null) {
                return refused;
            }
            String name = body.optString("name");
            if (name.trim().isEmpty() || isTaken(mailbox, name)) {
                return MailServer.Reply.error(400, "Bad folder name");
            }
            mailbox.folders.get(body.getLong("folder")).name = name;
            return MailServer.Reply.ok(new JSONObject());
        });
        server.route("api/v1/folders/delete", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            MailServer.Reply refused = refuse(mailbox, body);
            if (refused != null) {
                return refused;
            }
            long id = body.getLong("folder");
            mailbox.folders.remove(id);
            removeMessages(mailbox, id);
            return MailServer.Reply.ok(new JSONObject());
        });
        server.route("api/v1/folders/clear", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            MailServer.Reply refusal = FolderRoutes.refuse(mailbox, body);
            if (refusal != null) {
                return refusal;
            }
            FolderRoutes.Folder folder = mailbox.folders.get(body.getLong("folder"));
            removeMessages(mailbox, folder.id);
            return MailServer.Reply.ok(new JSONObject());
        });
        server.route("api/v1/folders/mark_all", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            MailServer.Reply refusal = FolderRoutes.refuse(mailbox, body);
            if (refusal != null) {
                return refusal;
            }
            FolderRoutes.Folder folder = mailbox.folders.get(body.getLong("folder"));
            for (MailRoutes.Message message : mailbox.messages) {
                if (message.folder == folder.id) {
                    message.unread = body.getBoolean("unread");
                }
            }
            return MailServer.Reply.ok(new JSONObject());
        });
    }

    private static void removeMessages(MailServer.Mailbox mailbox, long folder) {
        for (Iterator<MailRoutes.Message> it = mailbox.messages.iterator(); it.hasNext(); ) {
            if (it.next().folder == folder) {
                it.remove();
            }
        }
    }

    /**
     * Why the request may not change its folder, or null when it may.
     */
    private static MailServer.Reply refuse(MailServer.Mailbox mailbox, JSONObject body) throws JSONException {
        MailServer.Reply refusal = FolderRoutes.refuse(mailbox, body);
        if (refusal == null && isStandard(body.getLong("folder"))) {
            return MailServer.Reply.error(400, "A standard folder can't be changed");
        }
        return refusal;
    }

    private static boolean isTaken(MailServer.Mailbox mailbox, String name) {
        for (FolderRoutes.Folder folder : mailbox.folders.values()) {
            if (folder.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStandard(long id) {
        return MailRoutes.standardFolders().containsKey(id);
    }

    /**
     * The name of the mailbox's folder, or null when it has none.
     */
    public static String folderName(MailServer server, String login, long id) {
        synchronized (server) {
            FolderRoutes.Folder folder = server.mailboxes.get(login).folders.get(id);
            return folder == null ? null : folder.name;
        }
    }

    public static void removeFolder(MailServer server, String login, long id) {
        synchronized (server) {
            server.mailboxes.get(login).folders.remove(id);
        }
    }

    public static int messageCount(MailServer server, String login) {
        synchronized (server) {
            return server.mailboxes.get(login).messages.size();
        }
    }
}
