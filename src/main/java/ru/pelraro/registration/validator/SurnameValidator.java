package ru.pelraro.registration.validator;

import android.content.Context;

import park.exchange.client.app.R;

/**
 * Checks a last name by the same rule as a first name.
 */
public class SurnameValidator extends NameValidator {
    private static final long serialVersionUID = -2617745306585941364L;

    public SurnameValidator(Context context) {
        super(R.string.last_name_invalid);
    }
}
