package ru.pelraro.ui.fragments;

import ru.pelraro.logic.content.Permission;

/**
 * Hears how the user answered a permission request.
 */
public interface PermissionResultListener {
    void onPermissionGranted(Permission permission);

    void onPermissionDenied(Permission permission);
}
