package ru.pelraro.ui.fragments.settings.pin;

/**
 * Hears how a fingerprint check went.
 */
public interface FingerprintListener {
    void onAuthSucceeded();

    void onAuthFailed();

    /**
     * The sensor takes no more attempts for now.
     */
    void onTooManyAttempts();
}
