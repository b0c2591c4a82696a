package ru.pelraro.registration.validator;

import android.content.Context;

import java.util.regex.Pattern;

import park.exchange.client.app.R;

/**
 * Checks a first name: letters, spaces, hyphens and apostrophes, at most 40 of them. It travels
 * with the dialog that uses it, so it keeps its message's id, not a context.
 */
public class NameValidator extends UserDataValidator<String> {
    private static final long serialVersionUID = 2853401774261447193L;
    private static final Pattern NAME = Pattern.compile("[\\p{L} '\\-]{0,40}");

    private final int messageRes;

    public NameValidator(Context context) {
        this(R.string.first_name_invalid);
    }

    NameValidator(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public Result getValidationResult(String value) {
        return NAME.matcher(value).matches() ? new OkResult() : new ResStrResult(messageRes);
    }
}
