package ru.pelraro.utils.safeutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.concurrent.Callable;

/**
 * Package manager queries that can't throw: a query that fails gives its default instead.
 */
public class PackageQuery {
    private final PackageManager packageManager;

    private PackageQuery(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public static PackageQuery from(Context context) {
        return new PackageQuery(context.getPackageManager());
    }

    public Query queryIntentActivities(Intent intent, int flags) {
        return new Query(() -> packageManager.queryIntentActivities(intent, flags));
    }

    public Query hasSystemFeature(String feature) {
        return new Query(() -> packageManager.hasSystemFeature(feature));
    }

    public IntentQuery forIntent(Intent intent) {
        return new IntentQuery(intent);
    }

    /**
     * Queries about one intent.
     */
    public class IntentQuery {
        private final Intent intent;

        IntentQuery(Intent intent) {
            this.intent = intent;
        }

        /**
         * The component that would handle the intent; the default when none would.
         */
        public Query resolveActivity(Object defaultValue) {
            return new Query(() -> intent.resolveActivity(packageManager)).withDefault(defaultValue);
        }
    }

    /**
     * The activity that would open the intent.
     */
    public Query resolveActivity(Intent intent) {
        return new Query(() -> intent.resolveActivity(packageManager));
    }

    /**
     * The installed package's info; fails when it is not installed.
     */
    public Query findPackage(String packageName) {
        return new Query(() -> packageManager.getPackageInfo(packageName, 0));
    }

    /**
     * A query run when its result is asked for; null is the default unless another is given.
     */
    public static class Query {
        private final Callable<Object> call;
        private Object fallback;

        Query(Callable<Object> call) {
            this.call = call;
        }

        public Query withDefault(Object value) {
            fallback = value;
            return this;
        }

        public Object getResult() {
            try {
                return call.call();
            } catch (Exception e) {
                return fallback;
            }
        }
    }
}
