package ru.pelraro.logic.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Leads to the cloud app's page in the app store, so it can be installed: the store app's page
 * for the package, or the web link when no store app is there.
 */
public class CloudRouter {
    private final Context context;
    private String link;

    public CloudRouter(Context context) {
        this.context = context;
    }

    public CloudRouter withLink(String link) {
        this.link = link;
        return this;
    }

    /**
     * Opens the package's store page.
     */
    public void withPackage(String packageName) {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (store.resolveActivity(context.getPackageManager()) == null) {
            store.setData(Uri.parse(link));
        }
        context.startActivity(store);
    }
}
