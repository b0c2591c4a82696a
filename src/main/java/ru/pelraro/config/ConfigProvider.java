package ru.pelraro.config;

import android.content.Context;

import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.utils.Locator;

/**
 * Holds the app's current configuration; the load at start-up replaces it.
 */
public class ConfigProvider {
    private volatile Configuration configuration = new Configuration(new ConfigHolder());
    private final ObservableCommand<Configuration> loaded = new ObservableCommand<>(this::getConfiguration);

    public static ConfigProvider from(Context context) {
        return Locator.from(context).locate(ConfigProvider.class);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfigHolder holder) {
        configuration = new Configuration(holder);
        loaded.run();
    }

    /**
     * The loaded configuration: its observers hear it once it is set, at once when it already is.
     */
    public ObservableCommand<Configuration> getObservableConfig() {
        return loaded;
    }
}
