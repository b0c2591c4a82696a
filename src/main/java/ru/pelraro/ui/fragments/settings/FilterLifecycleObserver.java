package ru.pelraro.ui.fragments.settings;

import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.pushfilters.FilterAccessor;
import ru.pelraro.logic.pushfilters.OnFiltersLoadedListener;
import ru.pelraro.logic.pushfilters.PushFilterChangedObserver;

/**
 * Keeps a filters screen up to date while it is started: start loads the filters from the server,
 * a change shows the local ones; results that come after stop are dropped.
 */
public class FilterLifecycleObserver implements OnFiltersLoadedListener, PushFilterChangedObserver.Listener {
    private final OnFiltersLoadedListener.Subscriber subscriber;
    private final CommonDataManager dataManager;
    private boolean started;

    public FilterLifecycleObserver(OnFiltersLoadedListener.Subscriber subscriber, CommonDataManager dataManager) {
        this.subscriber = subscriber;
        this.dataManager = dataManager;
    }

    public void start() {
        started = true;
        dataManager.loadPushFilters(this);
    }

    public void stop() {
        started = false;
    }

    @Override
    public void onFiltersChanged() {
        onFiltersLoaded(dataManager.getPushFilters());
    }

    @Override
    public void onFiltersLoaded(FilterAccessor accessor) {
        if (started) {
            subscriber.onFiltersLoaded(accessor);
        }
    }

    @Override
    public void onFiltersLoadingFailed() {
        if (started) {
            subscriber.onFiltersLoadingFailed();
        }
    }
}
