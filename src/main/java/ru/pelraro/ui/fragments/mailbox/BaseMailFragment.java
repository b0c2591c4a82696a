package ru.pelraro.ui.fragments.mailbox;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * Base of the app's fragments; they live in a BaseMailActivity and run their events on it.
 */
public class BaseMailFragment extends Fragment {
    private AccessCallBack permissionEvent;

    public void performAccess(AccessCallBack event) {
        ((BaseMailActivity) getActivity()).performAccessEvent(event);
    }

    public void startActivityForResult(Intent intent, RequestCode requestCode) {
        startActivityForResult(intent, requestCode.id());
    }

    /**
     * Asks the user for the permissions; once all are granted the event runs again.
     */
    public void requestPermissions(AccessCallBack event, List<Permission> permissions) {
        permissionEvent = event;
        requestPermissions(Permission.permissionsToNames(getContext(), permissions), RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AccessCallBack event = permissionEvent;
        permissionEvent = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (event != null) {
            performAccess(event);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(RequestCode.from(requestCode), resultCode, data);
    }

    /**
     * A result of a screen or dialog this fragment started, by its request code.
     */
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    /**
     * Asks the user for the permissions; the answer comes to onRequestPermissionsResult under the
     * code.
     */
    protected void requestPermissions(List<Permission> permissions, RequestCode requestCode) {
        requestPermissions(Permission.permissionsToNames(getContext(), permissions), requestCode.id());
    }

    /**
     * The user refused the permission for good: only the phone's settings can grant it now.
     */
    protected void onPermissionPermanentlyDenied(Permission permission) {
        ErrorReporter.from(getContext()).error().withMessage(getString(R.string.permission_denied_in_settings)).important().show();
    }

    /**
     * Tells that there is no connection: through the host when there is one, else as a toast.
     */
    public void showNetworkError(CloudActivity host) {
        if (host == null || !host.showMessage(new CloudMessageBuilder().setMessage(getString(R.string.mapp_restore_inet)))) {
            ErrorReporter.from(getContext()).error().withMessage(getString(R.string.mapp_restore_inet)).show();
        }
    }
}
