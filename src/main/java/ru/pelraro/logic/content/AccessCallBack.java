package ru.pelraro.logic.content;

import java.io.Serializable;

/**
 * An access that runs through an AccessHandler. A problem stops it; the processor that resolves
 * the problem keeps it and runs it again afterwards.
 */
public interface AccessCallBack extends Serializable {

    void access(AccessHandler handler) throws AccessibilityException;

    /**
     * Runs the access again on the screen it belongs to; nothing happens when that screen is gone.
     */
    void retry();
}
