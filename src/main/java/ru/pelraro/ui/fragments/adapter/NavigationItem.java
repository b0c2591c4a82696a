package ru.pelraro.ui.fragments.adapter;

/**
 * A drawer row that leads to a link: its title, the link and what goes with it.
 */
public class NavigationItem {
    private final String title;
    private final String action;
    private final String payload;

    public NavigationItem(String title, String action, String payload) {
        this.title = title;
        this.action = action;
        this.payload = payload;
    }

    public String getTitle() {
        return title;
    }

    public String getAction() {
        return action;
    }

    public String getPayload() {
        return payload;
    }
}
