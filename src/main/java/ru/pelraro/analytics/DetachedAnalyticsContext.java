package ru.pelraro.analytics;

import android.content.ContextWrapper;

/**
 * The context of a report made after its screen has gone: such reports are not sent.
 */
public class DetachedAnalyticsContext extends ContextWrapper {
    public DetachedAnalyticsContext() {
        super(null);
    }
}
