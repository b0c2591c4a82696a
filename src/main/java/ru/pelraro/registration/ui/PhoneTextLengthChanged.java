package ru.pelraro.registration.ui;

/**
 * Hears whether the phone number typed so far is a whole, valid one.
 */
public interface PhoneTextLengthChanged {
    void onPhoneValidationChanged(boolean valid);
}
