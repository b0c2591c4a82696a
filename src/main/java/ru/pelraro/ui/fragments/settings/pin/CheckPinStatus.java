package ru.pelraro.ui.fragments.settings.pin;

/**
 * The outcome of checking an entered PIN against the stored one; ERROR when the stored value
 * can't be read.
 */
public enum CheckPinStatus {
    VALID,
    INVALID,
    ERROR
}
