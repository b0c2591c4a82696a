/*
 * Keeps at most one raw configuration per ConfigurationType. put replaces any earlier entry of the
 * same type, and get returns null for a type never put. Both methods lock on the holder, so the
 * loader and readers may run on different threads.
 */
package ru.pelraro.config;

import java.util.EnumMap;
import java.util.Map;

import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;

/**
 * The configurations loaded so far, by source.
 */
public class ConfigHolder {
    private final Map<ConfigurationType, DTORawConfiguration> configurations = new EnumMap<>(ConfigurationType.class);

    public synchronized void put(ConfigurationType type, DTORawConfiguration configuration) {
        configurations.put(type, configuration);
    }

    public synchronized DTORawConfiguration get(ConfigurationType type) {
        return configurations.get(type);
    }
}
