package ru.pelraro.util.log;

/**
 * Log levels in rising order of importance; android.util.Log priorities match their order.
 */
public enum Level {
    V(android.util.Log.VERBOSE),
    D(android.util.Log.DEBUG),
    I(android.util.Log.INFO),
    W(android.util.Log.WARN);

    private final int priority;

    Level(int priority) {
        this.priority = priority;
    }

    int getPriority() {
        return priority;
    }
}
