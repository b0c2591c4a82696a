package ru.pelraro.ui.fragments.mailbox;

import java.util.Collections;
import java.util.List;

import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionException;
import ru.pelraro.ui.RequestCode;

/**
 * An event that works on the phone's storage: its access goes on only with the write-storage
 * permission. Without it onPermissionDenied decides what follows (by default the user is asked,
 * and the event runs again once granted) and the access stops.
 */
public abstract class WriteExternalStoragePermissionCheckEvent<T extends BaseMailFragment, C> extends FragmentAccessEvent<T, C> {
    private static final long serialVersionUID = 2284437466315012384L;

    protected WriteExternalStoragePermissionCheckEvent(T owner) {
        super(owner);
    }

    @Override
    public void access(AccessHandler handler) throws AccessibilityException {
        if (!Permission.WRITE_EXTERNAL_STORAGE.isGranted(getAppContextOrThrow())) {
            onPermissionDenied(this, Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE));
            throw new PermissionException(Permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
        T owner = getOwner();
        if (owner != null) {
            owner.requestPermissions(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION, callBack);
        }
    }
}
