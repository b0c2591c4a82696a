package ru.pelraro.logic.content;

/**
 * Why a request failed: its kind, the message the user is shown, and the server's own words.
 */
public class RequestError {

    public enum Type {
        /**
         * The code was wrong; another try may follow.
         */
        WRONG_CODE,
        /**
         * Too many wrong codes: a new one must be requested.
         */
        ATTEMPTS_EXCEEDED,
        /**
         * Anything else: a refusal, no answer.
         */
        ERROR
    }

    private final Type type;
    private final int messageId;
    private final String description;

    public RequestError(Type type, int messageId, String description) {
        this.type = type;
        this.messageId = messageId;
        this.description = description;
    }

    public Type getType() {
        return type;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getDescription() {
        return description;
    }
}
