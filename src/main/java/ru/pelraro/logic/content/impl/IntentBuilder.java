package ru.pelraro.logic.content.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intent that opens an app's page in the store: the package name, optionally followed
 * by further query parameters ("&name=value").
 */
public class IntentBuilder {

    public IntentBuilder(Context context) {
    }

    public Intent createIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
    }
}
