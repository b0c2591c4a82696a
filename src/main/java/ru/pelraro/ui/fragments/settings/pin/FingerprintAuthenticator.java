/*
 * Starts and cancels a fingerprint scan through the platform FingerprintManager, keeping the
 * CancellationSignal of the scan it started so that the next start or a stop can cancel it.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Listens to the fingerprint sensor until stopped.
 */
public class FingerprintAuthenticator {

    private CancellationSignal cancellation;

    /**
     * The device has the sensor and a finger is enrolled.
     */
    public static boolean isAvailable(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public void startListening(Context context, FingerprintManager.AuthenticationCallback callback) {
        // Cancelling first means each instance has at most one scan of its own running; stopping
        // when none runs does nothing.
        stopListening();
        cancellation = new CancellationSignal();
        context.getSystemService(FingerprintManager.class).authenticate(null, cancellation, 0, callback, null);
    }

    public void stopListening() {
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
    }
}
