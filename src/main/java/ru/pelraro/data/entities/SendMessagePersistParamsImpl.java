package ru.pelraro.data.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.logic.cmd.sendmessage.SendMessageState;

/**
 * A queued outgoing mail: whose it is, where it is in the queue, and what it says. The bodies are
 * the heavy columns (SendMessageHeavyColumns), loaded only when asked for.
 */
@DatabaseTable(tableName = "send_message_params")
public class SendMessagePersistParamsImpl {
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String login;
    @DatabaseField
    private SendMessageState state;
    @DatabaseField
    private String subject;
    @DatabaseField
    private String to;
    @DatabaseField(columnName = "html", dataType = DataType.LONG_STRING)
    private String html;
    @DatabaseField(columnName = "plain_text", dataType = DataType.LONG_STRING)
    private String plainText;
    /**
     * When the mail was queued, in milliseconds.
     */
    @DatabaseField
    private long date = System.currentTimeMillis();

    SendMessagePersistParamsImpl() {
    }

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

    public void setState(SendMessageState state) {
        this.state = state;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
