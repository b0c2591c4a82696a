/*
 * Keeps the Context given at construction for migration subclasses, which read it through
 * getContext.
 */
package ru.pelraro.data.migration;

import android.content.Context;

public abstract class BaseMigration {
    private final Context context;

    protected BaseMigration(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }
}
