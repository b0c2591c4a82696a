package ru.pelraro.logic.content;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.List;

import ru.pelraro.ui.RequestCode;

/**
 * The runtime permissions the app asks for.
 */
public enum Permission {
    READ_CONTACTS(Manifest.permission.READ_CONTACTS),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    USE_FINGERPRINT(Manifest.permission.USE_FINGERPRINT),
    CALL_PHONE(Manifest.permission.CALL_PHONE),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE);

    private final String name;

    Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Denied with "don't ask again": the system no longer shows the request, only the settings
     * can grant it.
     */
    public boolean cannotBeRequested(Activity activity) {
        return !isGranted(activity) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, name);
    }

    public static String[] permissionsToNames(Context context, List<Permission> permissions) {
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).getName();
        }
        return names;
    }

    /**
     * Asks the user; the answer comes to the activity's onRequestPermissionsResult under the code.
     */
    public void request(Activity activity, RequestCode requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{name}, requestCode.id());
    }

    /**
     * Not granted yet: a feature that needs it asks before use.
     */
    public boolean shouldBeRequested(Activity activity) {
        return !isGranted(activity);
    }
}
