/*
 * Before an access does its work, it must have an active account and every requested permission
 * granted. Callers add permissions one at a time with withPermissionCheck and then call
 * performChecks once.
 */
package ru.pelraro.logic.content.impl;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionAccess;

/**
 * The checks an access runs before its work: an active account, and the permissions it was given.
 */
public class AccessChecker<T extends Activity> {
    private final T activity;
    private final CommonDataManager dataManager;
    private final List<Permission> permissions = new ArrayList<>();

    public AccessChecker(T activity, CommonDataManager dataManager) {
        this.activity = activity;
        this.dataManager = dataManager;
    }

    public AccessChecker<T> withPermissionCheck(Permission permission) {
        permissions.add(permission);
        return this;
    }

    public void performChecks() throws AccessibilityException {
        // A null profile means there is no account to act for. The permission check is skipped in
        // that case, so the account failure is the only one reported.
        if (dataManager.getContentDataManager().getProfile() == null) {
            throw new AccessibilityException("no account");
        }
        new PermissionAccess(activity, permissions).checkPermissions();
    }
}
