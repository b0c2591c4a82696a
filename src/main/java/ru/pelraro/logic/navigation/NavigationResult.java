package ru.pelraro.logic.navigation;

/**
 * Where a tapped link leads: what a link handler answers with.
 */
public interface NavigationResult {
}
