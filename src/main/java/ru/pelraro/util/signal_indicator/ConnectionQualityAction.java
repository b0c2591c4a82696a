/*
 * Picks a Callable by the bandwidth quality that ConnectionClassManager reports at the moment
 * execute runs, and falls back to the default when that quality has no entry. Builder collects the
 * per-quality entries and the default before build.
 */
package ru.pelraro.util.signal_indicator;

import android.content.Context;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the action given for the connection's current quality, as the connection class measures
 * it, or the default action for a quality with none.
 */
public class ConnectionQualityAction<T> {
    private final Map<ConnectionQuality, Callable<T>> actions;
    private final Callable<T> fallback;

    private ConnectionQualityAction(Map<ConnectionQuality, Callable<T>> actions, Callable<T> fallback) {
        this.actions = actions;
        this.fallback = fallback;
    }

    public T execute() {
        Callable<T> action = actions.get(ConnectionClassManager.getInstance().getCurrentBandwidthQuality());
        try {
            // Quality is read on each call, so one instance may run different actions over time. A
            // checked exception from the action comes back wrapped in IllegalStateException.
            return (action == null ? fallback : action).call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder<T> {
        private final Map<ConnectionQuality, Callable<T>> actions = new EnumMap<>(ConnectionQuality.class);
        private Callable<T> fallback;

        public Builder(Context context) {
        }

        public Builder<T> setDefault(Callable<T> action) {
            fallback = action;
            return this;
        }

        public Builder<T> add(ConnectionQuality quality, Callable<T> action) {
            // A second add for the same quality replaces the first.
            actions.put(quality, action);
            return this;
        }

        public ConnectionQualityAction<T> build() {
            // The built instance shares this builder's map, so later add calls change it too.
            return new ConnectionQualityAction<>(actions, fallback);
        }
    }
}
