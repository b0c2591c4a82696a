/*
 * Sends only the slot to a fixed path and turns the answer's "config" object into the result.
 * RbParams is not a ServerCommandEmailParams, so ServerCommand adds no login or token to this
 * request.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.dto.DTORawConfiguration;

/**
 * Asks the server for the RB configuration of a slot; OK carries it.
 */
public class RbCommand extends ServerCommand<RbParams, DTORawConfiguration> {

    public RbCommand(Context context, RbParams params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/config/rb";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("slot", getParams().slot);
    }

    @Override
    protected DTORawConfiguration onResponseOk(Response response) throws JSONException {
        // A missing "config" object throws JSONException, which ServerCommand reports as a network
        // error.
        return new DTORawConfiguration(response.getJson().getJSONObject("config"));
    }
}
