package ru.pelraro.logic.navigation.handler;

import android.content.Context;

/**
 * A link handler that works with a context.
 */
public abstract class NavigationHandler implements LinkHandler {
    private final Context context;

    protected NavigationHandler(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
