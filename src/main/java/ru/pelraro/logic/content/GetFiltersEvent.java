/*
 * An access event that asks the data manager to load one mailbox's filters and passes itself as
 * the callback. When the answer comes, FragmentAccessEvent.handle calls getCallHandler only while
 * the owner is alive and the event is not cancelled. A successful load then goes to the subclass's
 * onFiltersLoadingCompleted.
 */
package ru.pelraro.logic.content;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.data.entities.Filter;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;

/**
 * Loads a mailbox's filters from the server into the local tables and hands them to the owner.
 */
public abstract class GetFiltersEvent<T extends BaseMailFragment> extends FragmentAccessEvent<T, DataManager.FiltersCallback> {
    private static final long serialVersionUID = -2480418532093412305L;

    private final String mailboxName;

    protected GetFiltersEvent(T owner, String mailboxName) {
        super(owner);
        this.mailboxName = mailboxName;
    }

    @Override
    public void access(AccessHandler handler) throws AccessibilityException {
        // This event is the Callback, so the result comes back through handle.
        getDataManagerOrThrow().loadFilters(handler, mailboxName, this);
    }

    @NonNull
    @Override
    protected DataManager.FiltersCallback getCallHandler(@NonNull final T owner) {
        return new DataManager.FiltersCallback() {
            @Override
            public void onFiltersLoaded(List<Filter> filters) {
                onFiltersLoadingCompleted(owner, filters);
            }

            // Errors are dropped: the owner hears nothing.
            @Override
            public void onError() {
            }
        };
    }

    protected abstract void onFiltersLoadingCompleted(@NonNull T owner, @NonNull List<Filter> filters);
}
