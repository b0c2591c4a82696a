package ru.pelraro.ui;

/**
 * A fragment that handles the back key before its activity; true when it did.
 */
public interface OnBackPressedHandler {
    boolean onBackPressed();
}
