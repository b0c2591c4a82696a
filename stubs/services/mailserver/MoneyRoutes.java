package mailserver;

import org.json.JSONObject;

/**
 * Part of the mail server stand-in: the money transfers a mailbox sent with its mail. A transfer
 * can be cancelled once; cancelling an unknown or cancelled one is a bad request. A test may make
 * the server fail a transfer's cancel with an HTTP status.
 */
public final class MoneyRoutes {
    private MoneyRoutes() {
    }

    static void install(MailServer server) {
        server.route("api/v1/money/transfer/cancel", body -> {
            MailServer.Mailbox mailbox = server.authorized(body);
            if (mailbox == null) {
                return MailServer.unauthorized();
            }
            Transfer transfer = mailbox.transfers.get(body.getString("transaction_id"));
            if (transfer != null && transfer.failure != 0) {
                return MailServer.Reply.error(transfer.failure, "Internal error");
            }
            if (transfer == null || transfer.cancelled) {
                return MailServer.Reply.error(400, "No such transfer to cancel");
            }
            transfer.cancelled = true;
            return MailServer.Reply.ok(new JSONObject());
        });
    }

    /**
     * A transfer the mailbox sent.
     */
    public static Transfer addTransfer(MailServer server, String login, String transactionId) {
        synchronized (server) {
            Transfer transfer = new Transfer();
            server.mailboxes.get(login).transfers.put(transactionId, transfer);
            return transfer;
        }
    }

    /**
     * A transfer's state; failure, when not 0, is the HTTP status its cancel gets instead.
     */
    public static class Transfer {
        public volatile boolean cancelled;
        public volatile int failure;
    }
}
