package ru.pelraro.logic.header;

import java.io.Serializable;

import ru.pelraro.data.entities.MailMessage;

/**
 * A message as a mail list shows it: whose account and folder it is in, and its header.
 */
public class HeaderInfo implements Serializable {
    private static final long serialVersionUID = 3160477417357725184L;

    private final String accountName;
    private final long folderId;
    private final String mailMessageId;
    private final String from;
    private final String subject;
    private final String snippet;
    private final boolean unread;

    public HeaderInfo(MailMessage message) {
        accountName = message.getAccount();
        folderId = message.getFolderId();
        mailMessageId = message.getMessageId();
        from = message.getFrom();
        subject = message.getSubject();
        snippet = message.getSnippet();
        unread = message.isUnread();
    }

    public String getAccountName() {
        return accountName;
    }

    public long getFolderId() {
        return folderId;
    }

    /**
     * The server's id of the message.
     */
    public String getMailMessageId() {
        return mailMessageId;
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isUnread() {
        return unread;
    }
}
