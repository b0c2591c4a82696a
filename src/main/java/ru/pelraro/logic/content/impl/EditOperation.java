package ru.pelraro.logic.content.impl;

import java.io.Serializable;

import ru.pelraro.logic.content.EditorFactory;

/**
 * An operation on a selection of mail that asks to be confirmed; its name names it in analytics.
 */
public class EditOperation implements Serializable {
    private static final long serialVersionUID = -2377318478851104405L;

    private final String name;
    private final EditorFactory editorFactory;

    EditOperation(String name, EditorFactory editorFactory) {
        this.name = name;
        this.editorFactory = editorFactory;
    }

    public String getName() {
        return name;
    }

    public EditorFactory getEditorFactory() {
        return editorFactory;
    }
}
