package ru.pelraro.ui.fragments.mailbox;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;

import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.PermissionAccess;
import ru.pelraro.logic.content.Permission;

/**
 * An event whose access needs storage permission: when it is missing the owner asks the user for
 * it (onPermissionDenied), and the event runs again once it is granted.
 */
public abstract class WriteExternalStoragePermissionCheckEvent<T extends BaseMailFragment, C> extends FragmentAccessEvent<T, C> {
    private static final long serialVersionUID = 5209416358164720334L;

    /**
     * The owner's activity, which checks the permission; a page creating the event is not added yet.
     */
    private final transient WeakReference<Activity> activity;

    protected WriteExternalStoragePermissionCheckEvent(T owner) {
        super(owner);
        activity = new WeakReference<Activity>(owner.getActivity());
    }

    /**
     * Goes on only with the storage permission granted.
     */
    @Override
    public void access(AccessHandler handler) throws AccessibilityException {
        new PermissionAccess(activity.get(), Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE)).checkPermissions();
    }
}
