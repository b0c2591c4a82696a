package ru.pelraro.ui.fragments.settings.pin;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Whether the device can unlock with a fingerprint: it has the sensor and a finger is enrolled.
 */
public class FingerprintHelper {

    public static boolean isAvailable(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
