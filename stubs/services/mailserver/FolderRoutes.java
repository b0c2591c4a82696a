package mailserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Part of the mail server stand-in: a mailbox's folders, some protected by a password that opens
 * them for one session. The current API refuses a wrong password with HTTP 403; the legacy API
 * answers 200 with the refusal in "status".
 */
public class FolderRoutes {

    /**
     * A folder of a mailbox; a protected one has a password and the sessions it is open for, a
     * plain one has no password.
     */
    public static class Folder {
        final long id;
        String name;
        final String password;
        final Set<String> openFor = new HashSet<>();

        Folder(long id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    static void install(MailServer server) {
        server.route("api/v1/folders/login", body -> {
            int status = login(server, body);
            return status == 200 ? MailServer.Reply.ok(new JSONObject())
                    : MailServer.Reply.error(status, status == 401 ? "Session expired"
                    : status == 404 ? "No such folder" : "Wrong folder password");
        });
        server.route("api/legacy/folders/login", body ->
                MailServer.Reply.ok(new JSONObject().put("status", login(server, body))));
    }

    /**
     * Opens the folder for the request's session when the password is right; the status to answer.
     */
    private static int login(MailServer server, JSONObject body) throws JSONException {
        MailServer.Mailbox mailbox = server.authorized(body);
        if (mailbox == null) {
            return 401;
        }
        Folder folder = mailbox.folders.get(body.getLong("folder"));
        if (folder == null) {
            return 404;
        }
        if (folder.password == null || !folder.password.equals(body.optString("password"))) {
            return 403;
        }
        folder.openFor.add(body.getString("token"));
        return 200;
    }

    /**
     * Why the request may not reach its folder (no session, no such folder, locked), or null when
     * it may.
     */
    static MailServer.Reply refuse(MailServer.Mailbox mailbox, JSONObject body) throws JSONException {
        if (mailbox == null) {
            return MailServer.unauthorized();
        }
        Folder folder = mailbox.folders.get(body.getLong("folder"));
        if (folder == null) {
            return MailServer.Reply.error(404, "No such folder");
        }
        if (folder.password != null && !folder.openFor.contains(body.getString("token"))) {
            return MailServer.Reply.error(403, "The folder is locked");
        }
        return null;
    }

    public static Folder addProtectedFolder(MailServer server, String login, long id, String name, String password) {
        synchronized (server) {
            Folder folder = new Folder(id, name, password);
            server.mailboxes.get(login).folders.put(id, folder);
            return folder;
        }
    }

    /**
     * Whether the folder is open for the session that the token names.
     */
    public static boolean isUnlocked(MailServer server, String login, long id, String token) {
        synchronized (server) {
            return server.mailboxes.get(login).folders.get(id).openFor.contains(token);
        }
    }
}
