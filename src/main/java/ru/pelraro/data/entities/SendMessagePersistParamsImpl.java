/*
 * Persists an outgoing mail as one row of send_message_params, from the draft being edited through
 * the send queue. createInstance starts an EDIT draft, and the setters fill recipients, bodies and
 * sending options. ORMLite writes the fields, filling the generated id on create and rebuilding
 * the object through the package-private constructor on read. Enum columns hold constant names and
 * three columns hold Java-serialized objects, so those types must stay readable for rows already
 * saved.
 */
package ru.pelraro.data.entities;

import java.util.ArrayList;
import java.util.List;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.logic.cmd.sendmessage.SendMessageReason;
import ru.pelraro.logic.cmd.sendmessage.SendMessageState;
import ru.pelraro.logic.cmd.sendmessage.SendMessageType;
import ru.pelraro.logic.content.MailItemTransactionCategory;
import ru.pelraro.logic.content.SendMessageParams;
import ru.pelraro.ui.fragments.adapter.AttachmentsEditor;
import ru.pelraro.ui.fragments.mailbox.newmail.MailBodyProvider;

/**
 * A queued outgoing mail: whose it is, where it is in the queue, and what it says. The bodies are
 * the heavy columns (SendMessageHeavyColumns), loaded only when asked for.
 */
@DatabaseTable(tableName = "send_message_params")
public class SendMessagePersistParamsImpl implements SendMessageParams {
    /**
     * Zero until the DAO creates the row, which then writes the generated key back into this
     * field.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String login;
    /**
     * Stored by constant name, as ORMLite does for enums by default, so renaming a
     * SendMessageState constant leaves older rows unreadable.
     */
    @DatabaseField
    private SendMessageState state;
    @DatabaseField
    private String subject;
    @DatabaseField
    private String to;
    /**
     * LONG_STRING declares long text rather than the default 255-character string column, so a
     * body of any length fits.
     */
    @DatabaseField(columnName = "html", dataType = DataType.LONG_STRING)
    private String html;
    @DatabaseField(columnName = "plain_text", dataType = DataType.LONG_STRING)
    private String plainText;
    /**
     * When the mail was queued, in milliseconds.
     */
    @DatabaseField
    private long date = System.currentTimeMillis();
    @DatabaseField
    private String cc;
    @DatabaseField
    private String bcc;
    @DatabaseField(columnName = "send_message_type")
    private SendMessageType sendMessageType;
    @DatabaseField(columnName = "send_message_reason")
    private SendMessageReason sendMessageReason;
    @DatabaseField(columnName = "sending_mode_message_id")
    private String sendingModeMessageId;
    /**
     * When the server is to deliver the mail, in seconds; 0 for now.
     */
    @DatabaseField(columnName = "send_date")
    private long sendDate;
    @DatabaseField(columnName = "html_body_factory")
    private String htmlBodyFactory;
    @DatabaseField(columnName = "transaction_category")
    private MailItemTransactionCategory transactionCategory;
    /**
     * Saved as Java-serialized bytes, so AttachmentsEditor.State must stay
     * serialization-compatible for rows already stored; saveAttachmentsEditorState fills it and
     * createAttachmentsEditor reads it.
     */
    @DatabaseField(columnName = "attachments_state", dataType = DataType.SERIALIZABLE)
    private AttachmentsEditor.State attachmentsState;
    /**
     * What the server answered the last attempt with, while the mail is in an error state.
     */
    @DatabaseField(columnName = "error_message")
    private String errorMessage;
    /**
     * What of the attachments is on the server already: the uploaded ids and the cloud links, as
     * UploadAttachments records them; null until they are uploaded.
     */
    @DatabaseField(columnName = "uploaded_attachments", dataType = DataType.LONG_STRING)
    private String uploadedAttachments;
    /**
     * The original a reply or forward quotes.
     */
    @DatabaseField(columnName = "quoted_mail", dataType = DataType.SERIALIZABLE)
    private MailBodyProvider quotedMail;
    @DatabaseField(columnName = "linked_attach_metadata", dataType = DataType.LONG_STRING)
    private String linkedAttachMetadata;
    @DatabaseField(columnName = "has_inline_attaches")
    private boolean hasInlineAttaches;
    /**
     * Serialized as a whole list; it starts empty on a new object, and a row read back replaces it
     * with the stored list.
     */
    @DatabaseField(columnName = "attach_infos", dataType = DataType.SERIALIZABLE)
    private ArrayList<AttachPersistInfo> attachInfos = new ArrayList<>();

    /**
     * Used by ORMLite to rebuild rows; field initializers still run, so date first holds the
     * current time until the stored value overwrites it.
     */
    SendMessagePersistParamsImpl() {
    }

    /**
     * A new mail being written, not yet on the queue.
     */
    public static SendMessagePersistParamsImpl createInstance() {
        // Only state is set: login, recipients and bodies stay null and id stays 0 until the draft
        // is filled and created.
        SendMessagePersistParamsImpl params = new SendMessagePersistParamsImpl();
        params.state = SendMessageState.EDIT;
        return params;
    }

    /**
     * Leaves date at the moment of construction, sendDate at 0 and the optional fields null.
     */
    public SendMessagePersistParamsImpl(String login, SendMessageState state, String subject, String to,
                                        String html, String plainText) {
        this.login = login;
        this.state = state;
        this.subject = subject;
        this.to = to;
        this.html = html;
        this.plainText = plainText;
    }

    public long getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public SendMessageState getState() {
        return state;
    }

    public String getSubject() {
        return subject;
    }

    public String getTo() {
        return to;
    }

    public String getHtml() {
        return html;
    }

    public String getPlainText() {
        return plainText;
    }

    public long getDate() {
        return date;
    }

    /**
     * Moves the mail between queue states; the change reaches the table only when the object is
     * updated through the DAO.
     */
    public void setState(SendMessageState state) {
        this.state = state;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Reads the same field as getPlainText; setMessageBodyPlain writes it, so both names stay in
     * step.
     */
    public String getMessageBodyPlain() {
        return plainText;
    }

    public void setMessageBodyPlain(String plainText) {
        this.plainText = plainText;
    }

    /**
     * Writes the field getHtml reads.
     */
    public void setMessageBodyHtml(String html) {
        this.html = html;
    }

    public SendMessageType getSendMessageType() {
        return sendMessageType;
    }

    public void setSendMessageType(SendMessageType sendMessageType) {
        this.sendMessageType = sendMessageType;
    }

    public SendMessageReason getSendMessageReason() {
        return sendMessageReason;
    }

    public void setSendMessageReason(SendMessageReason sendMessageReason) {
        this.sendMessageReason = sendMessageReason;
    }

    public String getSendingModeMessageId() {
        return sendingModeMessageId;
    }

    public void setSendingModeMessageId(String sendingModeMessageId) {
        this.sendingModeMessageId = sendingModeMessageId;
    }

    public long getSendDate() {
        return sendDate;
    }

    /**
     * Takes seconds, unlike setDate, which takes milliseconds; passing 0 asks for delivery now.
     */
    public void setSendDate(long sendDate) {
        this.sendDate = sendDate;
    }

    public String getHtmlBodyFactory() {
        return htmlBodyFactory;
    }

    public void setHtmlBodyFactory(String htmlBodyFactory) {
        this.htmlBodyFactory = htmlBodyFactory;
    }

    public void setTransactionCategory(MailItemTransactionCategory transactionCategory) {
        this.transactionCategory = transactionCategory;
    }

    /**
     * Must be called before the row is saved for the editor's attachments to survive; the state
     * object itself is stored, not a copy.
     */
    public void saveAttachmentsEditorState(AttachmentsEditor.State state) {
        attachmentsState = state;
    }

    public AttachmentsEditor createAttachmentsEditor() {
        // With no saved state a blank editor is made; otherwise the editor is rebuilt from the
        // stored state.
        return attachmentsState == null ? new AttachmentsEditor() : new AttachmentsEditor(attachmentsState);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getUploadedAttachments() {
        return uploadedAttachments;
    }

    /**
     * Replaces the record as a whole; setting null again marks nothing as uploaded.
     */
    public void setUploadedAttachments(String uploadedAttachments) {
        this.uploadedAttachments = uploadedAttachments;
    }

    public MailBodyProvider getQuotedMail() {
        return quotedMail;
    }

    public void setQuotedMail(MailBodyProvider quotedMail) {
        this.quotedMail = quotedMail;
    }

    public String getLinkedAttachMetadata() {
        return linkedAttachMetadata;
    }

    public void setLinkedAttachMetadata(String linkedAttachMetadata) {
        this.linkedAttachMetadata = linkedAttachMetadata;
    }

    public boolean isHasInlineAttaches() {
        return hasInlineAttaches;
    }

    public void setHasInlineAttaches(boolean hasInlineAttaches) {
        this.hasInlineAttaches = hasInlineAttaches;
    }

    public List<AttachPersistInfo> getAttachInfos() {
        // Returns the list itself, so callers add to or change it in place, and the next save
        // stores those changes.
        return attachInfos;
    }
}
