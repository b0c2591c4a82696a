package ru.pelraro.config;

/**
 * Hears that the app's configuration changed.
 */
public interface ConfigurationObserver {
    void onConfigChanged(Configuration newConfiguration);
}
