package ru.pelraro.ui.presentation;

/**
 * An offer of an action to the user (a panel or a menu item of the message list); its id and
 * where it is shown name it in analytics.
 */
public class Plate {
    private final String id;
    private final Location location;

    public Plate(String id, Location location) {
        this.id = id;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Where a plate is shown.
     */
    public enum Location {
        TOOLBAR
    }
}
