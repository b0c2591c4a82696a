package ru.pelraro.data.cmd.server;

import ru.pelraro.logic.content.ContentDataManager;

/**
 * Params of a request made for one mailbox.
 */
public class ServerCommandEmailParams {
    private final String login;

    public ServerCommandEmailParams(ContentDataManager mailboxContext) {
        login = mailboxContext.getProfile().getLogin();
    }

    public String getLogin() {
        return login;
    }
}
