package mailserver;

/**
 * Part of the mail server stand-in: the first mailbox that the start command runs against, with a
 * few messages.
 */
public class Seed {
    public static final String LOGIN = "anna@example.com";
    public static final String PASSWORD = "secret";

    public static void seed(MailServer server) {
        server.addMailbox(LOGIN, PASSWORD);
        MailRoutes.setName(server, LOGIN, "Anna", "Petrova");
        PhoneRoutes.setPhone(server, LOGIN, "79161234567");
        MailRoutes.addMessage(server, LOGIN, MailRoutes.INBOX, "boris@example.com", "Lunch on Friday?",
                "Shall we meet at noon by the river café?", 1765800000000L);
        MailRoutes.addMessage(server, LOGIN, MailRoutes.INBOX, "news@example.com", "Your weekly digest",
                "Three new articles are waiting for you.", 1765713600000L);
        MailRoutes.Message photos = MailRoutes.addMessage(server, LOGIN, MailRoutes.INBOX, "boris@example.com",
                "Photos from the trip", "Here are the photos and the route.", 1765756800000L);
        AttachRoutes.addAttachment(server, LOGIN, photos, "river.png", "image/png", AttachRoutes.samplePng());
        AttachRoutes.addAttachment(server, LOGIN, photos, "route.txt", "text/plain",
                "Day 1: the river. Day 2: the hills.".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        MailRoutes.addMessage(server, LOGIN, MailRoutes.SENT, LOGIN, "Report draft",
                "Attached is the first draft of the report.", 1765627200000L);
    }
}
