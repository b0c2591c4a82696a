/*
 * Loads a filter by id and account through the data manager and passes it to the target fragment,
 * which must also implement FilterListener. A null filter shows a long toast instead of reaching
 * the fragment, and load errors are ignored.
 */
package ru.pelraro.logic.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import park.exchange.client.app.R;

import ru.pelraro.data.entities.Filter;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;

public class GetFilterEvent<T extends BaseMailFragment & GetFilterEvent.FilterListener> extends FragmentAccessEvent<T, DataManager.FilterLoadCallback> {
    private static final long serialVersionUID = 2705462689401343970L;

    private final String mId;
    private final String mAccount;

    public GetFilterEvent(T fragment, String id, String account) {
        super(fragment);
        mId = id;
        mAccount = account;
    }

    @Override
    public void access(AccessHandler accessHandler) throws AccessibilityException {
        // Throws when no data manager is available. Otherwise the event itself is passed as the
        // load callback, which routes to the handler built below.
        getDataManagerOrThrow().loadFilter(mId, mAccount, this);
    }

    @NonNull
    @Override
    protected DataManager.FilterLoadCallback getCallHandler(@NonNull final T target) {
        return new DataManager.FilterLoadCallback() {
            @Override
            public void onLoaded(final Filter filter) {
                Context context = getAppContext();
                // If the app context is also null, the null filter goes on to the fragment instead
                // of a toast being shown.
                if (filter == null && context != null) {
                    Toast.makeText(context, context.getString(R.string.unable_to_load_filter), Toast.LENGTH_LONG).show();
                    return;
                }
                target.onFilterLoaded(filter);
            }

            @Override
            public void onError() {
            }
        };
    }

    public interface FilterListener {
        void onFilterLoaded(Filter filter);
    }
}
