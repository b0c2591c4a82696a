package ru.pelraro.logic.markdown.variable;

/**
 * A value that a markdown text refers to.
 */
public interface Variable {
    Object getValue();
}
