/*
 * Adapts Configuration to the login suggestion settings by returning its login suggestions
 * unchanged.
 */
package ru.pelraro.ui.auth;

import java.util.List;

import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.config.Configuration;

/**
 * Login suggestions as the configuration gives them.
 */
public class LoginSuggestSettingsImpl implements LoginSuggestFragment.LoginSuggestSettings {
    /**
     * Held for the object's lifetime; each call reads from it.
     */
    private final Configuration configuration;

    public LoginSuggestSettingsImpl(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public List<String> getSuggestions() {
        return configuration.getLoginSuggestions();
    }
}
