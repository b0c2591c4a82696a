package ru.pelraro.logic.content;

/**
 * Features the configuration may turn off, by their key in its "features" object.
 */
public enum Features {
    SAVE_TO_CLOUD("save_to_cloud");

    private final String key;

    Features(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
