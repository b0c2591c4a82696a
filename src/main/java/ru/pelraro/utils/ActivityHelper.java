package ru.pelraro.utils;

import android.app.Activity;

/**
 * Looks up what an activity implements.
 */
public class ActivityHelper {
    private ActivityHelper() {
    }

    /**
     * The activity as the type, when it implements it; null otherwise.
     */
    public static <T> T findImplementation(Activity activity, Class<T> type) {
        return type.isInstance(activity) ? type.cast(activity) : null;
    }

    /**
     * The activity as the type it must be; a ClassCastException when it is not.
     */
    public static <T> T cast(Activity activity, Class<T> type) {
        return type.cast(activity);
    }
}
