/*
 * Link handler that routes a URL through a cloud app link built from the configured package
 * string, returning an intent segue only when some activity can handle that intent.
 */
package ru.pelraro.logic.navigation.handler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.impl.IntentBuilder;
import ru.pelraro.logic.navigation.NavigationResult;
import ru.pelraro.logic.navigation.segue.IntentSegue;
import ru.pelraro.utils.safeutils.PackageQuery;

public class CloudHandler extends NavigationHandler {

    private final IntentBuilder intentBuilder;
    private final String cloudPackage;

    public CloudHandler(@NonNull Context context) {
        super(context);
        intentBuilder = new IntentBuilder(context);
        cloudPackage = context.getString(R.string.cloud_package_name);
    }

    @Nullable
    @Override
    public NavigationResult resolve(@NonNull String url) {
        // The original URL, encoded, is appended after "&refferer=" to the configured cloud package
        // link.
        final String intentUrl = cloudPackage + "&refferer=" + Uri.encode(url);
        final Intent cloudIntent = intentBuilder.createIntent(intentUrl);

        // An empty list is used when the package query yields no result, so a failed query and a
        // lack of matching activities both give null. The URL's content is not inspected: whenever
        // the cloud intent resolves, every URL is accepted.
        List<ResolveInfo> infos = (List<ResolveInfo>) PackageQuery.from(getContext())
                .queryIntentActivities(cloudIntent, 0)
                .withDefault(new ArrayList<ResolveInfo>())
                .getResult();

        return infos.isEmpty() ? null : new IntentSegue(cloudIntent);
    }
}
