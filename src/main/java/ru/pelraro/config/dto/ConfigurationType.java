package ru.pelraro.config.dto;

/**
 * The sources of the configuration; the settings come from a local file of the given name.
 */
public enum ConfigurationType {
    OMICRON("omicron.json"),
    RB("rb.json"),
    SETTINGS("settings.json");

    private final String fileName;

    ConfigurationType(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
