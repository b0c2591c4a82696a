package ru.pelraro.logic.content;

import park.exchange.client.app.R;

/**
 * Why the server refused a phone request: the kind (from the server's error code) with the
 * message it shows, and the server's own words.
 */
public class RequestError {
    private final Type type;
    private final String description;

    public RequestError(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * The error of the server's code ("wrong_code" …); an unknown code is UNKNOWN.
     */
    public static RequestError fromCode(String code, String description) {
        for (Type type : Type.values()) {
            if (type.name().equalsIgnoreCase(code)) {
                return new RequestError(type, description);
            }
        }
        return new RequestError(Type.UNKNOWN, description);
    }

    public Type getType() {
        return type;
    }

    public int getMessageResId() {
        return type.messageResId;
    }

    public String getDescription() {
        return description;
    }

    public enum Type {
        WRONG_CODE(R.string.phone_error_wrong_code),
        ATTEMPTS_EXCEEDED(R.string.phone_error_attempts_exceeded),
        SAME_PHONE(R.string.change_phone_phone_same),
        INVALID_PHONE(R.string.phone_error_invalid_phone),
        NETWORK(R.string.no_internet_request_code),
        UNKNOWN(R.string.phone_error_unknown);

        private final int messageResId;

        Type(int messageResId) {
            this.messageResId = messageResId;
        }
    }
}
