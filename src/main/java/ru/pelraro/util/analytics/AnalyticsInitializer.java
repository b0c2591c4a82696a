/*
 * Logs a Session_Start event through the activity's AnalyticsTracker, with one parameter, Screen,
 * set to the activity class's simple name.
 */
package ru.pelraro.util.analytics;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsTracker;

/**
 * Starts the analytics trackers' session for a screen.
 */
public class AnalyticsInitializer {

    public static void initTrackers(Activity activity) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Screen", activity.getClass().getSimpleName());
        AnalyticsTracker.from(activity).trackEvent("Session_Start", params);
    }
}
