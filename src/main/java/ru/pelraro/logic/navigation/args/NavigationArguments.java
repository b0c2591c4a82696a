package ru.pelraro.logic.navigation.args;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Where a navigation starts from, and the extras the screen it opens gets.
 */
public class NavigationArguments {
    private final WeakReference<Activity> activity;
    private final Bundle extras = new Bundle();

    public NavigationArguments(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * The activity while it is alive; null once it is gone.
     */
    public Activity getActivity() {
        return activity.get();
    }

    public Bundle getExtras() {
        return extras;
    }
}
