package ru.pelraro.ui.fragments.settings.pin;

/**
 * A PIN as the user entered it; two codes are equal when their digits are.
 */
public class PinCode {

    private final String pin;

    public PinCode(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PinCode && pin.equals(((PinCode) o).pin);
    }

    @Override
    public int hashCode() {
        return pin.hashCode();
    }
}
