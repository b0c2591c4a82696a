package ru.pelraro.data.cmd.server;

import android.content.Context;

import java.util.List;

/**
 * What the Omicron configuration is asked for: the user's segments and the behaviour name.
 */
public class OmicronParams {
    final List<String> segments;
    final String behaviorName;

    OmicronParams(List<String> segments, String behaviorName) {
        this.segments = segments;
        this.behaviorName = behaviorName;
    }

    /**
     * The params the app asks with.
     */
    public static class Default {
        public static OmicronParams from(Context context, List<String> segments, String behaviorName) {
            return new OmicronParams(segments, behaviorName);
        }
    }
}
