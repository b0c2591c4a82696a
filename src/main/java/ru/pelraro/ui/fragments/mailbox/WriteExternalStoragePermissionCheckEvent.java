package ru.pelraro.ui.fragments.mailbox;

import java.util.List;

import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.Permission;

/**
 * An event whose access needs storage permission: when it is missing the owner asks the user for
 * it, and the event runs again once it is granted.
 */
public abstract class WriteExternalStoragePermissionCheckEvent<T extends BaseMailFragment, C> extends FragmentAccessEvent<T, C> {
    private static final long serialVersionUID = 5209416358164720334L;

    protected WriteExternalStoragePermissionCheckEvent(T owner) {
        super(owner);
    }

    @Override
    public void onPermissionsRequired(List<Permission> permissions) {
        getOwnerOrThrow().requestPermissions(this, permissions);
    }
}
