package ru.pelraro.data.cmd.server;

import ru.pelraro.logic.content.impl.MailboxContextFactory;

/**
 * Params of a request made for one mailbox.
 */
public class ServerCommandEmailParams {
    private final String login;

    public ServerCommandEmailParams(MailboxContextFactory mailboxContext) {
        login = mailboxContext.getProfile().getLogin();
    }

    public String getLogin() {
        return login;
    }
}
