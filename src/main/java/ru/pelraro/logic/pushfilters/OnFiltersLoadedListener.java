package ru.pelraro.logic.pushfilters;

/**
 * Hears how loading the push filters from the server ended.
 */
public interface OnFiltersLoadedListener {

    void onFiltersLoaded(FilterAccessor accessor);

    void onFiltersLoadingFailed();

    /**
     * A screen that shows the filters while it is subscribed.
     */
    interface Subscriber extends OnFiltersLoadedListener {
    }
}
