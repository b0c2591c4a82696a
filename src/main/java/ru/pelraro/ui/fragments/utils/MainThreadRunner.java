package ru.pelraro.ui.fragments.utils;

import android.app.Activity;

/**
 * Runs an action on the main thread of an activity; nothing runs once the activity is gone.
 */
public class MainThreadRunner implements Runnable {
    private final Activity activity;
    private Runnable action;

    private MainThreadRunner(Activity activity) {
        this.activity = activity;
    }

    public static MainThreadRunner from(Activity activity) {
        return new MainThreadRunner(activity);
    }

    public MainThreadRunner withAction(Runnable action) {
        this.action = action;
        return this;
    }

    @Override
    public void run() {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(action);
        }
    }
}
