package ru.pelraro.auth;

import android.support.v4.app.Fragment;

/**
 * Puts the settings' suggestions into the suggestion fragment, when the screen has one.
 */
public class LoginSuggestPresenter {
    private final Fragment fragment;
    private final LoginSuggestFragment.LoginSuggestSettings settings;

    public LoginSuggestPresenter(Fragment fragment, LoginSuggestFragment.LoginSuggestSettings settings) {
        this.fragment = fragment;
        this.settings = settings;
    }

    public void apply() {
        if (fragment instanceof LoginSuggestFragment) {
            ((LoginSuggestFragment) fragment).showSuggestions(settings.getSuggestions());
        }
    }
}
