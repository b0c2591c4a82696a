package ru.pelraro.ui.fragments.adapter;

/**
 * Hears what the user does with an account of the carousel.
 */
public interface ProfileListener<T> {
    void selectProfile(T profile);

    void copyLoginToClipboard(T profile);
}
