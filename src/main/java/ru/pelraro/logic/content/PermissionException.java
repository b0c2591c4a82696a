package ru.pelraro.logic.content;

/**
 * Thrown by an access that lacks a runtime permission, once it has told what follows (asked the
 * user, or shown the denial): the access stops there.
 */
public class PermissionException extends AccessibilityException {
    private static final long serialVersionUID = -4101186385521178904L;

    public PermissionException(Permission permission) {
        super(permission.getName() + " is not granted");
    }
}
