package ru.pelraro.registration.validator;

import android.content.Context;

import park.exchange.client.app.R;

/**
 * Checks a first name.
 */
public class NameValidator extends UserDataValidator {
    private static final long serialVersionUID = 2853401774261447193L;

    public NameValidator(Context context) {
        super(context.getString(R.string.first_name_invalid));
    }
}
