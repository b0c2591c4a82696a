package ru.pelraro.config.dto;

import org.json.JSONObject;

/**
 * One source's configuration as it came: a JSON object.
 */
public class DTORawConfiguration {
    private final JSONObject json;

    public DTORawConfiguration(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
