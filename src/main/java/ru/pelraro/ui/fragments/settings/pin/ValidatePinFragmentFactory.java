package ru.pelraro.ui.fragments.settings.pin;

import android.content.Context;

/**
 * Picks the PIN check screen: with the fingerprint enabled, the one that also takes a finger.
 */
public class ValidatePinFragmentFactory {

    private ValidatePinFragmentFactory() {
    }

    /**
     * The first check.
     */
    public static PinFragmentBase create(Context context) {
        return ProtectionSettingsActivity.isFingerprintEnabled(context)
                ? new SetPinFingerprintFragment() : new ValidatePinFragment();
    }

    /**
     * The check after enterCount wrong PINs.
     */
    public static PinFragmentBase create(Context context, int enterCount) {
        return ProtectionSettingsActivity.isFingerprintEnabled(context)
                ? ValidatePinFingerprintFragment.newInstance(enterCount)
                : ValidatePinErrorFragment.newInstance(enterCount);
    }
}
