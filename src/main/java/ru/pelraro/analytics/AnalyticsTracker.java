/*
 * Writes each analytics event and its parameters to a debug-level log, under the tag set by
 * LogConfig; one shared instance serves every caller.
 */
package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Records the app's analytics events with their parameters in the log.
 */
@LogConfig(logTag = "Analytics", logLevel = Level.D)
public class AnalyticsTracker {
    private static final Log LOG = Log.getLog(AnalyticsTracker.class);
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    /**
     * The context is ignored; every call returns the same instance.
     */
    public static AnalyticsTracker from(Context context) {
        return INSTANCE;
    }

    public void trackEvent(String event, Map<String, String> params) {
        // The parameters are printed by Map.toString: an event "open" with one entry prints "open
        // {screen=inbox}", and a null map prints "null".
        LOG.d(event + " " + params);
    }
}
