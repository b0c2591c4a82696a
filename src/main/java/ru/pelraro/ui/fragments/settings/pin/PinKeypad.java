package ru.pelraro.ui.fragments.settings.pin;

import android.view.View;

/**
 * The digit buttons of a PIN screen. Each click adds its digit until four are entered; the fourth
 * hands the PIN to the listener. Clicks beyond four are ignored.
 */
public class PinKeypad {

    private static final int PIN_LENGTH = 4;

    private final StringBuilder pin = new StringBuilder();
    private View.OnClickListener digitClickListener;
    private PinKeypadListener listener;

    /**
     * @param digitIds the buttons of the digits 0 to 9, in that order
     */
    public PinKeypad(View root, int[] digitIds) {
        for (int i = 0; i < digitIds.length; i++) {
            final int digit = i;
            root.findViewById(digitIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigit(v, digit);
                }
            });
        }
    }

    private void onDigit(View button, int digit) {
        if (pin.length() == PIN_LENGTH) {
            return;
        }
        pin.append(digit);
        if (digitClickListener != null) {
            digitClickListener.onClick(button);
        }
        if (pin.length() == PIN_LENGTH && listener != null) {
            listener.onPinEntered(new PinCode(pin.toString()));
        }
    }

    /**
     * Hears every accepted digit, before a full PIN goes to the listener.
     */
    public void setOnDigitClickListener(View.OnClickListener listener) {
        digitClickListener = listener;
    }

    public void setListener(PinKeypadListener listener) {
        this.listener = listener;
    }

    public void setPin(String pin) {
        this.pin.setLength(0);
        this.pin.append(pin);
    }

    public String getPin() {
        return pin.toString();
    }

    public void deleteDigit() {
        if (pin.length() > 0) {
            pin.setLength(pin.length() - 1);
        }
    }

    /**
     * Hears the full PIN.
     */
    public interface PinKeypadListener {
        void onPinEntered(PinCode pin);
    }
}
