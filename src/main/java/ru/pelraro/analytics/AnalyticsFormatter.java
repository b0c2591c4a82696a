package ru.pelraro.analytics;

/**
 * Turns a value into the text an analytics parameter carries.
 */
public interface AnalyticsFormatter<T> {
    String format(T data);
}
