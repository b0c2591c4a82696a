package ru.pelraro.config;

/**
 * Hears that the app's configuration changed.
 */
public interface ConfigurationObserver {
    void onConfigChanged(Configuration newConfiguration);

    /**
     * The configuration could not be had.
     */
    default void onConfigurationLoadFailed() {
    }
}
