package ru.pelraro.logic.pushfilters;

import ru.pelraro.logic.content.DataManager;

/**
 * Watches the data manager and tells its listener that the push filters may have changed.
 */
public class PushFilterChangedObserver implements DataManager.Observer {
    private final Listener listener;

    private PushFilterChangedObserver(Listener listener) {
        this.listener = listener;
    }

    /**
     * An observer for a screen that shows the filter groups.
     */
    public static PushFilterChangedObserver createGroupFiltersChangeObserver(Listener listener) {
        return new PushFilterChangedObserver(listener);
    }

    @Override
    public void onDataChanged() {
        listener.onFiltersChanged();
    }

    public interface Listener {
        void onFiltersChanged();
    }
}
