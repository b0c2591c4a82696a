package ru.pelraro.logic.content;

/**
 * A mail on its way out: whose it is and where it goes.
 */
public interface SendMessageParams {
    String getLogin();

    String getTo();
}
