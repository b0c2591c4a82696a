/*
 * Shows a screen that asks for phone access and reports each stage to analytics. Creating the view
 * tracks a view event. The accept button tracks a first-step action and asks the system for
 * CALL_PHONE and READ_PHONE_STATE together, while decline tracks its action and reports denial at
 * once. The system's answer comes back through onRequestPermissionsResult, which tracks a result
 * action and then calls the matching base-class callback. Events are sent only while the fragment
 * is added to an activity.
 */
package ru.pelraro.ui.fragments;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.RequestCode;

public class PhonePermissionFragment extends AvatarLoaderFragment {

    public static PhonePermissionFragment newInstance() {
        return new PhonePermissionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final ViewGroup contentView =
                (ViewGroup) inflater.inflate(R.layout.reg_libverify_phone_state_permission, container,
                        false);

        contentView.findViewById(R.id.button_grand_permission).setOnClickListener(new AcceptClickListener());
        contentView.findViewById(R.id.button_skip).setOnClickListener(new DeclineClickListener());

        // Tracked on every view creation, including when the view is rebuilt after recreation.
        reportPermissionRequestShown();

        return contentView;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The check relies on the order used in AcceptClickListener, where READ_PHONE_STATE is the
        // second of exactly two permissions, hence permissions[1]. Results of any other shape are
        // passed only to the base class. Only READ_PHONE_STATE decides the outcome; the CALL_PHONE
        // state is never read.
        if (permissions.length == 2 && Permission.READ_PHONE_STATE.getName().equals(permissions[1])) {
            if (Permission.READ_PHONE_STATE.isGranted(getActivity())) {
                // In all three branches, tracking comes before the base-class callback, so isAdded
                // is checked before that callback runs.
                reportResultAction("Accept");
                onPermissionGranted();
            } else if (Permission.READ_PHONE_STATE.cannotBeRequested(getActivity())) {
                // A permission that can no longer be requested is tracked as
                // "ShowPermissionDescription".
                reportResultAction("ShowPermissionDescription");
                onPermissionCannotBeRequested(Permission.READ_PHONE_STATE);
            } else {
                reportResultAction("Decline");
                onPermissionDenied();
            }
        }
    }

    @Analytics
    private void reportPermissionRequestShown() {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            // A detached fragment gets a DetachedAnalyticsContext, which the check below filters
            // out, so no event is sent.
            context = new DetachedAnalyticsContext();
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("PhonePermissionRequest_View", params);
        }
    }

    @Analytics
    private void reportRequestAction(String action) {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("step", "first");
        // String.valueOf turns a null action into the text "null" instead of failing.
        params.put("Action", String.valueOf(action));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("PhonePermissionRequest_Action", params);
        }
    }

    @Analytics
    private void reportResultAction(String action) {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf(action));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("PhonePermissionResult_Action", params);
        }
    }

    private class DeclineClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Decline never opens the system dialog and goes straight to the denied callback after
            // tracking.
            reportRequestAction("Decline");
            onPermissionDenied();
        }
    }

    private class AcceptClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            reportRequestAction("Accept");

            // The order matters because onRequestPermissionsResult expects READ_PHONE_STATE at
            // index 1 of the returned array.
            final ArrayList<Permission> permissions = new ArrayList<>();
            permissions.add(Permission.CALL_PHONE);
            permissions.add(Permission.READ_PHONE_STATE);
            // The answer arrives in onRequestPermissionsResult under request code
            // READ_PHONE_STATE_PERMISSION.
            requestPermissions(permissions, RequestCode.READ_PHONE_STATE_PERMISSION);
        }
    }
}
