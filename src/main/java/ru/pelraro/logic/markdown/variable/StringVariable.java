/*
 * Wraps a fixed string as a Variable; getValue returns exactly the string it was given.
 */
package ru.pelraro.logic.markdown.variable;

/**
 * A variable holding a string.
 */
public class StringVariable implements Variable {
    private final String value;

    public StringVariable(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
