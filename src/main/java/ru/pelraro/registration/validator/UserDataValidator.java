package ru.pelraro.registration.validator;

import android.content.Context;

import java.io.Serializable;

/**
 * Checks a value the user typed; the result is either fine or an error with its message.
 */
public abstract class UserDataValidator<T> implements Serializable {

    public abstract Result getValidationResult(T value);

    /**
     * A check's outcome; the base result is an error without a message of its own.
     */
    public static class Result {
        public boolean isError() {
            return true;
        }

        public String getErrorMessage(Context context) {
            return null;
        }
    }

    /**
     * The value passed.
     */
    public static class OkResult extends Result {
        @Override
        public boolean isError() {
            return false;
        }
    }

    /**
     * An error whose message is a string resource.
     */
    public static class ResStrResult extends Result {
        private final int messageRes;

        public ResStrResult(int messageRes) {
            this.messageRes = messageRes;
        }

        @Override
        public String getErrorMessage(Context context) {
            return context.getString(messageRes);
        }
    }
}
