/*
 * Shows a screen that asks for write access to external storage and maps the answer to base-class
 * callbacks and a StorageAccess resolution event. The grant button opens the system request, whose
 * answer reaches onRequestPermissionsResult, while skip reports denial directly. Granted, denied
 * and skipped outcomes each send the event with one "Resolution" value. The event goes out only
 * while the fragment is added to an activity.
 */
package ru.pelraro.ui.fragments;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.RequestCode;

public class StoragePermissionFragment extends AvatarLoaderFragment {

    @Nullable
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final ViewGroup contentView =
                (ViewGroup) inflater.inflate(R.layout.external_storage_permission_fragment, container, false);
        contentView.findViewById(R.id.button_grand_permission).setOnClickListener(new StorageGrantClickListener());
        contentView.findViewById(R.id.button_skip).setOnClickListener(new StorageSkipClickListener());
        return contentView;
    }

    /**
     * Handles only a single-permission result for WRITE_EXTERNAL_STORAGE; other results go only to
     * the base class. The outcome is read from the activity's current permission state, not from
     * grantResults.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.getName().equals(permissions[0])) {
            if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getActivity())) {
                reportGranted();
            } else if (Permission.WRITE_EXTERNAL_STORAGE.cannotBeRequested(getActivity())) {
                onPermissionCannotBeRequested(Permission.WRITE_EXTERNAL_STORAGE);
            } else {
                reportDenied();
            }
        }
    }

    /**
     * The callback runs before isAdded is checked, so the event depends on the fragment still
     * being added once the callback returns.
     */
    @Analytics
    private void reportGranted() {
        onPermissionGranted();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            // A detached fragment gets a DetachedAnalyticsContext, which the instanceof check
            // below filters out, so nothing is tracked.
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Resolution", "Granted");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("StorageAccess_View_Resolution_State", params);
        }
    }

    @Analytics
    private void reportDenied() {
        // Same order as reportGranted: the callback runs first, then the fragment is checked and
        // the event tracked.
        onPermissionDenied();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Resolution", "Denied");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("StorageAccess_View_Resolution_State", params);
        }
    }

    /**
     * Skip never shows the system prompt. It is recorded as "Skipped", so it differs from a denial
     * made in the system dialog.
     */
    private class StorageSkipClickListener implements View.OnClickListener {

        @Analytics
        @Override
        public void onClick(View v) {
            onPermissionDenied();
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new DetachedAnalyticsContext();
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Resolution", "Skipped");
            if (!(context instanceof DetachedAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("StorageAccess_View_Resolution_State", params);
            }
        }
    }

    /**
     * Uses request code GET_EXTERNAL_STORAGE_PERMISSION; the answer arrives in
     * onRequestPermissionsResult above.
     */
    private class StorageGrantClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            requestPermissions(Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE),
                    RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
        }
    }
}
