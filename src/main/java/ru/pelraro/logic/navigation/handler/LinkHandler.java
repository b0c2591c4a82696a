package ru.pelraro.logic.navigation.handler;

import ru.pelraro.logic.navigation.NavigationResult;

/**
 * One way of opening a tapped link; null when it does not take the URL.
 */
public interface LinkHandler {
    NavigationResult resolve(String url);
}
