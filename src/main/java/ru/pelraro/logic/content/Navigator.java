package ru.pelraro.logic.content;

/**
 * Opens the app's screens from an activity; a screen gets it from its BaseMailActivity.
 */
public class Navigator {
}
