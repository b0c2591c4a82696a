/*
 * Sends the cancel request for one money transfer. The constructor packs the transaction id into
 * Params, getPath names the endpoint, and getRequestBody builds the JSON body from that id. A
 * successful answer carries no data, so onResponseOk returns null; how other answers are handled
 * is left to ServerCommand.
 */
package ru.pelraro.logic.cmd;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.cmd.server.ServerCommandEmailParams;
import ru.pelraro.logic.content.ContentDataManager;

/**
 * Asks the server to call off a money transfer that a mailbox sent. An unknown or already
 * cancelled transfer comes back as BAD_REQUEST.
 */
public class CancelAttachMoneyRequestCmd extends ServerCommand<CancelAttachMoneyRequestCmd.Params, Void> {

    public CancelAttachMoneyRequestCmd(Context context, ContentDataManager dataManager, String transactionId) {
        super(context, new Params(dataManager, transactionId));
    }

    public String getTransactionId() {
        return getParams().transactionId;
    }

    @Override
    protected String getPath() {
        return "api/v1/money/transfer/cancel";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("transaction_id", getTransactionId());
    }

    @Override
    protected Void onResponseOk(Response response) {
        return null;
    }

    /**
     * Params adds the transaction id to the mailbox-bound email params. The id is final, so a
     * command always cancels the one transfer it was built for.
     */
    public static class Params extends ServerCommandEmailParams {
        private final String transactionId;

        Params(ContentDataManager dataManager, String transactionId) {
            super(dataManager);
            this.transactionId = transactionId;
        }
    }
}
