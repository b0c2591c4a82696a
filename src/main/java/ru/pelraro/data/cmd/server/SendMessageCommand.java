package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.sendmessage.SendMessageReason;
import ru.pelraro.logic.content.impl.MailboxContextFactory;

/**
 * Sends a queued mail from its account to its recipients; its HTML body when it has one, else its
 * plain text. A draft goes to the account's drafts instead; a scheduled mail carries its send date
 * (seconds), and the server delivers it then. The attachments go by the ids their upload got, the
 * cloud files as links. A reply or forward names its original.
 */
public class SendMessageCommand extends ServerCommand<SendMessageCommand.Params, Void> {

    private final JSONArray attachments;
    private final JSONArray cloudLinks;

    /**
     * The mail with the ids of its uploaded attachments and the links of its cloud files.
     */
    public SendMessageCommand(Context context, SendMessagePersistParamsImpl mail, JSONArray attachments, JSONArray cloudLinks) {
        super(context, new Params(mail));
        this.attachments = attachments;
        this.cloudLinks = cloudLinks;
    }

    @Override
    protected String getPath() {
        return "api/v1/messages/send";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        SendMessagePersistParamsImpl mail = getParams().getMail();
        return new JSONObject().put("to", mail.getTo()).put("subject", mail.getSubject())
                .put("body", mail.getHtml() != null ? mail.getHtml() : mail.getPlainText())
                .put("cc", mail.getCc()).put("bcc", mail.getBcc())
                .put("draft", mail.getSendMessageReason() == SendMessageReason.DRAFT)
                .put("send_date", mail.getSendDate())
                .put("attachments", attachments).put("cloud_links", cloudLinks)
                .put("sending_mode_message_id", mail.getSendingModeMessageId());
    }

    @Override
    protected Void onResponseOk(Response response) {
        return null;
    }

    public static class Params extends ServerCommandEmailParams {
        private final SendMessagePersistParamsImpl mail;

        Params(SendMessagePersistParamsImpl mail) {
            super(new MailboxContextFactory(new MailboxProfile(mail.getLogin())));
            this.mail = mail;
        }

        public SendMessagePersistParamsImpl getMail() {
            return mail;
        }
    }
}
