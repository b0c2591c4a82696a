package ru.pelraro.logic.navigation;

/**
 * Gives a mailbox's clicker token, asking the server for a new one when the stored one is stale.
 */
public interface ClickerTokenService {

    /**
     * The stored token while it is fresh; else null, and a refresh is requested.
     */
    String getClickerToken(String email);

    void requestClickerToken(String email);
}
