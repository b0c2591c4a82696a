/*
 * Adapts the platform fingerprint callback to FingerprintListener: success and failure pass
 * straight through, and of the errors only the lockouts are forwarded, as too many attempts. With
 * no listener set, every answer is dropped.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Passes the sensor's answers on to the listener, while there is one.
 */
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    private FingerprintListener listener;

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (listener != null) {
            listener.onAuthSucceeded();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (listener != null) {
            listener.onAuthFailed();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Other errors, such as a cancelled scan, reach no listener; the timed and the permanent
        // lockout both count as too many attempts.
        if (listener != null && (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT)) {
            listener.onTooManyAttempts();
        }
    }
}
