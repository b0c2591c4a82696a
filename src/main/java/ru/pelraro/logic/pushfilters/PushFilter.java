package ru.pelraro.logic.pushfilters;

/**
 * A rule whether new mail of one kind is announced by a notification.
 */
public interface PushFilter {

    String getTitle();

    /**
     * Whether the mail this filter covers is announced.
     */
    boolean getState();

    /**
     * The kinds of filters; each has its entry, under its key, on the filters screen.
     */
    enum Type {
        FOLDER("push_filter_folder"),
        SOCIAL("push_filter_social"),
        SERVICE("push_filter_service");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
