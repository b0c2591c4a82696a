package ru.pelraro.logic.navigation.segue;

import ru.pelraro.logic.navigation.NavigationResult;

/**
 * A link that can't be opened: the message shown to the user instead.
 */
public class MessageSegue implements NavigationResult {
    private final String message;

    public MessageSegue(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
