package ru.pelraro.logic.content;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that the runtime permissions an action needs are granted.
 */
public class PermissionAccess {
    private final Activity activity;
    private final List<Permission> permissions;

    public PermissionAccess(Activity activity, List<Permission> permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * Throws, naming the ones missing, unless every permission is granted.
     */
    public void checkPermissions() throws PermissionException {
        List<Permission> missing = new ArrayList<>();
        for (Permission permission : permissions) {
            if (!permission.isGranted(activity)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            throw new PermissionException(missing);
        }
    }

    /**
     * Permissions the user has not granted yet; the access that threw it runs again once they are.
     */
    public static class PermissionException extends AccessibilityException {
        private static final long serialVersionUID = -4207263587640283417L;
        private final List<Permission> permissions;

        PermissionException(List<Permission> permissions) {
            super("not granted: " + permissions);
            this.permissions = permissions;
        }

        public List<Permission> getPermissions() {
            return permissions;
        }
    }
}
