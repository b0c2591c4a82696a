package ru.pelraro.registration.validator;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Checks a name the user typed: letters, spaces, hyphens and apostrophes, at most 40 of them. It
 * travels with the dialog that uses it, so it keeps its message, not a context.
 */
public abstract class UserDataValidator implements Serializable {
    private static final long serialVersionUID = -6071567338934380062L;
    private static final Pattern NAME = Pattern.compile("[\\p{L} '\\-]{0,40}");

    private final String errorMessage;

    protected UserDataValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Null when the value is fine, else the message to show.
     */
    public String validate(String value) {
        return NAME.matcher(value).matches() ? null : errorMessage;
    }
}
