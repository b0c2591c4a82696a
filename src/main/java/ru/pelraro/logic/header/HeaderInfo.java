package ru.pelraro.logic.header;

import java.io.Serializable;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;

/**
 * A message as a mail list shows it: whose account and folder it is in, and its header; or a
 * meta-thread group, one row for a whole meta-thread folder.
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
    private final boolean metaThread;

    public HeaderInfo(MailMessage message) {
        accountName = message.getAccount();
        folderId = message.getFolderId();
        mailMessageId = message.getMessageId();
        from = message.getFrom();
        subject = message.getSubject();
        snippet = message.getSnippet();
        unread = message.isUnread();
        metaThread = false;
    }

    /**
     * The row of a meta-thread folder: its title, and how many messages it holds.
     */
    public HeaderInfo(String accountName, MailBoxFolder folder, String title, String count) {
        this.accountName = accountName;
        folderId = folder.getId();
        mailMessageId = "meta_thread_" + folderId;
        from = title;
        subject = count;
        snippet = "";
        unread = folder.getUnreadMessagesCount() > 0;
        metaThread = true;
    }

    public boolean isMetaThread() {
        return metaThread;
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
