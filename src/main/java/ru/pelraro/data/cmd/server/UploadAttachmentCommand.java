/*
 * The entry's upload type picks the path. The body carries the entry's title and its whole
 * content, read into memory and Base64-encoded without line breaks. The answer's "url" is returned
 * when present, otherwise its "id".
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.UploadType;
import ru.pelraro.logic.content.impl.MailboxContextFactory;

/**
 * Uploads one attachment of a mailbox's mail: into the mail's attachments (the answer is its id)
 * or, for a CLOUD one, into the account's cloud (the answer is its link).
 */
public class UploadAttachmentCommand extends ServerCommand<UploadAttachmentCommand.Params, String> {

    public UploadAttachmentCommand(Context context, String login, MailAttacheEntry entry) {
        super(context, new Params(login, entry));
    }

    public MailAttacheEntry getEntry() {
        return getParams().entry;
    }

    @Override
    protected String getPath() {
        return getEntry().getUploadType() == UploadType.CLOUD ? "api/v1/cloud/upload" : "api/v1/attachments/upload";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        byte[] bytes;
        try {
            // A read failure is rethrown as JSONException so it can leave getRequestBody, whose
            // signature only allows that exception.
            bytes = readBytes(getEntry().open(getContext()));
        } catch (IOException e) {
            throw new JSONException("can't read " + getEntry().getTitle() + ": " + e);
        }
        return new JSONObject().put("name", getEntry().getTitle())
                .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    @Override
    protected String onResponseOk(Response response) throws JSONException {
        JSONObject json = response.getJson();
        // Checking "url" first lets one method serve both paths. If the answer has neither field,
        // getString throws JSONException.
        return json.has("url") ? json.getString("url") : json.getString("id");
    }

    public static class Params extends ServerCommandEmailParams {
        private final MailAttacheEntry entry;

        Params(String login, MailAttacheEntry entry) {
            // Only a login is known here, so it is wrapped in a new MailboxProfile, because
            // ServerCommandEmailParams reads the login from a ContentDataManager.
            super(new MailboxContextFactory(new MailboxProfile(login)));
            this.entry = entry;
        }
    }
}
