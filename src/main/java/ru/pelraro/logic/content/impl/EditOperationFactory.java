package ru.pelraro.logic.content.impl;

import ru.pelraro.logic.content.EditorFactory;

/**
 * Makes the operations on a selection of mail.
 */
public class EditOperationFactory {
    private final EditorFactory editorFactory;

    public EditOperationFactory(EditorFactory editorFactory) {
        this.editorFactory = editorFactory;
    }

    /**
     * Moving the selection to Spam, with its senders' later mail.
     */
    public EditOperation createSpamOperation() {
        return new EditOperation("Spam", editorFactory);
    }
}
