/*
 * Shows a screen that asks for access to the user's contacts and turns the answer into base-class
 * callbacks plus one analytics event. The grant button starts a system request for READ_CONTACTS,
 * and the answer comes back through onRequestPermissionsResult. That method sorts it into granted,
 * cannot-be-requested or denied. The skip button counts as a denial without asking the system.
 * Each report sends a single "Resolution" parameter, and only while the fragment is added to an
 * activity.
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

public class ContactsPermissionFragment extends AvatarLoaderFragment {

    @Nullable
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final ViewGroup contentView =
                (ViewGroup) inflater.inflate(R.layout.contacts_permission_fragment, container, false);
        contentView.findViewById(R.id.button_grand_permission).setOnClickListener(new ContactsGrantClickListener());
        contentView.findViewById(R.id.button_skip).setOnClickListener(new ContactsSkipClickListener());
        return contentView;
    }

    /**
     * Only a result whose sole permission is READ_CONTACTS is handled here. Any other result,
     * including one for several permissions, goes only to the base class. The outcome is read from
     * the activity's current permission state, not from grantResults.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 1 && Permission.READ_CONTACTS.getName().equals(permissions[0])) {
            if (Permission.READ_CONTACTS.isGranted(getActivity())) {
                reportGranted();
            } else if (Permission.READ_CONTACTS.cannotBeRequested(getActivity())) {
                onPermissionCannotBeRequested(Permission.READ_CONTACTS);
            } else {
                reportDenied();
            }
        }
    }

    /**
     * The granted callback runs before isAdded is checked, so the event is sent only if the
     * fragment is still added after that callback returns.
     */
    @Analytics
    private void reportGranted() {
        onPermissionGranted();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            // A detached fragment gets a DetachedAnalyticsContext, which the instanceof check
            // below filters out, so nothing is tracked in that case.
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Resolution", "Granted");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("ContactAccess_View_Resolution_State", params);
        }
    }

    @Analytics
    private void reportDenied() {
        // Same order as reportGranted: the callback runs first, then tracking happens only if the
        // fragment is still added.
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
            AnalyticsTracker.from(context).trackEvent("ContactAccess_View_Resolution_State", params);
        }
    }

    /**
     * Skipping reports denial to the base class without any system prompt. It tracks "Skipped" as
     * the resolution, so analytics can tell it apart from a denial in the system dialog.
     */
    private class ContactsSkipClickListener implements View.OnClickListener {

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
                AnalyticsTracker.from(context).trackEvent("ContactAccess_View_Resolution_State", params);
            }
        }
    }

    /**
     * Uses request code GET_CONTACTS_PERMISSION; the answer arrives in onRequestPermissionsResult
     * above.
     */
    private class ContactsGrantClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            requestPermissions(Collections.singletonList(Permission.READ_CONTACTS),
                    RequestCode.GET_CONTACTS_PERMISSION);
        }
    }
}
