package ru.pelraro.ui.fragments.tutorial.delegate;

/**
 * Shows a screen's tutorial over its views.
 */
public interface TutorialViewDelegate {
}
