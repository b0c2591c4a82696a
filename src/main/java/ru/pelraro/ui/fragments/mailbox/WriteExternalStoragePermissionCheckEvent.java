package ru.pelraro.ui.fragments.mailbox;

import android.support.v4.app.Fragment;

import java.util.Collections;

import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionAccess;

/**
 * An event whose work writes to the shared storage: its access first checks that permission;
 * subclasses call super.access before their work.
 */
public abstract class WriteExternalStoragePermissionCheckEvent<T extends Fragment, C> extends FragmentAccessEvent<T, C> {
    private static final long serialVersionUID = 1L;

    protected WriteExternalStoragePermissionCheckEvent(T owner) {
        super(owner);
    }

    @Override
    public void access(AccessHandler handler) throws AccessibilityException {
        new PermissionAccess(getOwnerOrThrow().getActivity(),
                Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE)).checkPermissions();
    }
}
