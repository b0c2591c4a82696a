/*
 * Holds a message's headers and bodies as a row of mail_message_content, plus an in-memory list of
 * its attachments. The key is not generated: the constructor takes the MailMessage row id, so the
 * two rows pair by id, while _id holds the server's message id. The attachment list is set from
 * outside and returned as it stands.
 */
package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The body and headers of one message.
 */
@DatabaseTable(tableName = "mail_message_content")
public class MailMessageContent implements Serializable {
    private static final long serialVersionUID = -6532211418113047436L;

    /**
     * Assigned rather than generated: the key is the id the constructor was given, the matching
     * MailMessage row id.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(columnName = "to_list")
    private String toList;

    @DatabaseField()
    private String copy;

    @DatabaseField()
    private String to;

    @DatabaseField()
    private String from;

    @DatabaseField(columnName = "from_full")
    private String fromFull;

    @DatabaseField(columnName = "subject_re")
    private String subjectRe;

    @DatabaseField(columnName = "subject_fwd")
    private String subjectFwd;

    @DatabaseField()
    private String subject;

    @DatabaseField(columnName = "let_body_html")
    private String letBodyHtml;

    @DatabaseField(columnName = "let_body_plain")
    private String letBodyPlain;

    /**
     * The server's message id; the key that pairs this row with MailMessage is id, not this
     * column.
     */
    @DatabaseField(columnName = "_id")
    private String messageId;

    @DatabaseField(columnName = "reply_to")
    private String replyTo;

    @DatabaseField(columnName = "next_id")
    private String nextId;

    @DatabaseField(columnName = "prev_id")
    private String prevId;

    @DatabaseField(columnName = "quote_string")
    private String quoteString;

    @DatabaseField(columnName = "resent_comment")
    private String resentComment;

    @DatabaseField(columnName = "resent_date")
    private String resentDate;

    @DatabaseField(columnName = "resent_from")
    private String resentFrom;

    @DatabaseField(columnName = "resent_to")
    private String resentTo;

    @DatabaseField(columnName = "reply_all_cc")
    private String replyAllCc;

    @DatabaseField(columnName = "reply_all_to")
    private String replyAllTo;

    @DatabaseField(columnName = "date_full")
    private long dateFull;

    @DatabaseField(columnName = "is_replied")
    private boolean isReplied;

    @DatabaseField(columnName = "is_forwarded")
    private boolean isForwarded;

    @DatabaseField(columnName = "is_flagged")
    private boolean isFlagged;

    @DatabaseField(columnName = "is_unreaded")
    private boolean isUnreaded;

    @DatabaseField()
    private int hasHtml;

    @DatabaseField()
    private String account;

    /**
     * Not a column, so it never reaches the table; a row read back through the no-argument
     * constructor starts with this empty list rather than null.
     */
    private ArrayList<Attach> attaches = new ArrayList<>();

    MailMessageContent() {
    }

    /**
     * The body of the account's message whose local row id is id, as the server sent it.
     */
    public MailMessageContent(int id, String account, String messageId, String from, String to,
                              String subject, String letBodyPlain, long dateFull) {
        this.id = id;
        this.account = account;
        this.messageId = messageId;
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.letBodyPlain = letBodyPlain;
        this.dateFull = dateFull;
    }

    public int getId() {
        return id;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAccount() {
        return account;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getLetBodyPlain() {
        return letBodyPlain;
    }

    public long getDateFull() {
        return dateFull;
    }

    /**
     * The message's attachments of that disposition, as the server listed them.
     */
    public List<Attach> getAttachList(Attach.Disposition disposition) {
        // Every attachment is an ATTACHMENT, the only Disposition there is, so the whole list
        // answers any disposition; it is the field itself, so a caller's changes to it show here.
        return attaches;
    }

    public void setAttaches(List<Attach> attaches) {
        // Copies the given list, so later changes the caller makes to its own list do not reach
        // this content; a null list throws here.
        this.attaches = new ArrayList<>(attaches);
    }
}
