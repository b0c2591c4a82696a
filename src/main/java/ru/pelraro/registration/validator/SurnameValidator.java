package ru.pelraro.registration.validator;

import android.content.Context;

import park.exchange.client.app.R;

/**
 * Checks a last name.
 */
public class SurnameValidator extends UserDataValidator {
    private static final long serialVersionUID = -2617745306585941364L;

    public SurnameValidator(Context context) {
        super(context.getString(R.string.last_name_invalid));
    }
}
