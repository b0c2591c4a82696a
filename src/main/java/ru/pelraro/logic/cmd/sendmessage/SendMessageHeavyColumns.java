package ru.pelraro.logic.cmd.sendmessage;

/**
 * The columns of a queued outgoing mail too heavy to load unless a command asks for them.
 */
public enum SendMessageHeavyColumns {
    HTML("html"),
    PLAIN_TEXT("plain_text");

    private final String columnName;

    SendMessageHeavyColumns(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}
