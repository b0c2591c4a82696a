package ru.pelraro.ui;

/**
 * Runs a screen's tutorial.
 */
public interface TutorialController {
}
