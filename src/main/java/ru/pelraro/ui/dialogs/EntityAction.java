package ru.pelraro.ui.dialogs;

/**
 * Actions on mail and what they act on.
 */
public class EntityAction {

    /**
     * What a selection holds: single messages or whole threads.
     */
    public enum Entity {
        MESSAGE,
        THREAD
    }
}
