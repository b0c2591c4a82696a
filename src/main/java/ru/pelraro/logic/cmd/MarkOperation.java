package ru.pelraro.logic.cmd;

/**
 * A mark put on chosen messages; the server knows it by its lower-case name.
 */
public enum MarkOperation {
    READ,
    UNREAD,
    FLAG,
    UNFLAG;

    public String getServerName() {
        return name().toLowerCase();
    }
}
