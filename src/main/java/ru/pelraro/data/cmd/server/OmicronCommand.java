/*
 * Posts the segments as a JSON array together with the behaviour name, then wraps the answer's
 * "config" object in a DTORawConfiguration.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.dto.DTORawConfiguration;

/**
 * Asks the server for the Omicron configuration of the user's segments and behaviour; OK carries it.
 */
public class OmicronCommand extends ServerCommand<OmicronParams, DTORawConfiguration> {

    public OmicronCommand(Context context, OmicronParams params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/config/omicron";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("segments", new JSONArray(getParams().segments))
                .put("behavior", getParams().behaviorName);
    }

    @Override
    protected DTORawConfiguration onResponseOk(Response response) throws JSONException {
        // A missing or non-object "config" throws JSONException.
        return new DTORawConfiguration(response.getJson().getJSONObject("config"));
    }
}
