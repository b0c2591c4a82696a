package ru.pelraro.logic.content;

import java.io.Serializable;

import ru.pelraro.ui.dialogs.EntityAction;

/**
 * Makes the editor of a selection of mail; it travels in a dialog's arguments.
 */
public interface EditorFactory extends Serializable {
    EntityAction.Entity getEntity();

    /**
     * Whether the selection holds newsletters.
     */
    boolean hasNewsletters();
}
