package ru.pelraro.logic.navigation.segue;

import ru.pelraro.logic.navigation.NavigationResult;

/**
 * A link that leads on to another URL.
 */
public class UrlSegue implements NavigationResult {
    private final String url;

    public UrlSegue(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
