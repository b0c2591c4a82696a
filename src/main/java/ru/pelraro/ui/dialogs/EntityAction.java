package ru.pelraro.ui.dialogs;

import ru.pelraro.ui.RequestCode;

/**
 * Actions on mail and what they act on. Each action's dialog answers with its request code.
 */
public enum EntityAction {
    MOVE(RequestCode.MOVE_TO_FOLDER),
    DELETE(RequestCode.DELETE_DIALOG),
    SPAM(RequestCode.MARK_SPAM);

    private final RequestCode code;

    EntityAction(RequestCode code) {
        this.code = code;
    }

    /**
     * The code the action's dialogs answer with, whatever the selection holds.
     */
    public RequestCode getCode(Entity entity) {
        return code;
    }

    /**
     * The action whose dialog answers with the code; null for any other code.
     */
    public static EntityAction from(RequestCode code) {
        for (EntityAction action : values()) {
            if (action.code == code) {
                return action;
            }
        }
        return null;
    }

    /**
     * What a selection holds: single messages or whole threads.
     */
    public enum Entity {
        MESSAGE,
        THREAD
    }
}
