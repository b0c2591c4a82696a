package ru.pelraro.ui.fragments.settings.pin;

/**
 * Names the preferences that keep a screen's lockout timer.
 */
public interface LockTimeProvider {
    String getPinLockTimeKey();
}
