/*
 * Asks the package manager whether any installed activity handles a VIEW intent for a URL.
 */
package ru.pelraro.logic.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells whether an installed app can view a URL.
 */
public class IntentChecker {
    private final Context context;

    public IntentChecker(Context context) {
        this.context = context;
    }

    public boolean isSupported(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Flags 0 sets no extra match filter; the result is true as soon as one activity matches.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
