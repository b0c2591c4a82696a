package ru.pelraro.config;

import android.content.Context;

import ru.pelraro.utils.Locator;

/**
 * Holds the app's current configuration; the load at start-up replaces it.
 */
public class ConfigProvider {
    private volatile Configuration configuration = new Configuration(new ConfigHolder());

    public static ConfigProvider from(Context context) {
        return Locator.from(context).locate(ConfigProvider.class);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfigHolder holder) {
        configuration = new Configuration(holder);
    }
}
