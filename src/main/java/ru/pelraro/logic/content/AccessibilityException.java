package ru.pelraro.logic.content;

/**
 * Thrown by an access when what it needs is not available; an AccessHandler routes it to the
 * processor that can resolve it.
 */
public class AccessibilityException extends Exception {
    private static final long serialVersionUID = 3547601265870143189L;

    public AccessibilityException(String detailMessage) {
        super(detailMessage);
    }
}
