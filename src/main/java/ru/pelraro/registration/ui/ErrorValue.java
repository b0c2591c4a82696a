package ru.pelraro.registration.ui;

import park.exchange.client.app.R;

/**
 * An error of the registration form, found on the phone or named by the server, with its message.
 */
public enum ErrorValue {
    EMPTY_FIRST_NAME(R.string.registration_error_empty_first_name),
    EMPTY_LAST_NAME(R.string.registration_error_empty_last_name),
    EMPTY_EMAIL(R.string.registration_error_empty_email),
    INVALID_EMAIL(R.string.registration_error_invalid_email),
    EMAIL_EXISTS(R.string.registration_error_email_exists),
    PHONE_NOT_CONFIRMED(R.string.registration_error_phone_not_confirmed);

    private final int messageRes;

    ErrorValue(int messageRes) {
        this.messageRes = messageRes;
    }

    public int getMessageRes() {
        return messageRes;
    }
}
