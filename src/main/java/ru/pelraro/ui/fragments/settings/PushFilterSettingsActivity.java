/*
 * Push filter settings screen with one preference per PushFilter.Type, each found by the type's
 * key. The FilterAccessor from the "filters" intent extra is copied into each preference's launch
 * intent together with the type key, preference key and title. onFiltersLoaded runs once from
 * onCreate and again whenever it is called as OnFiltersLoadedListener.Subscriber. Each time it
 * replaces the accessor in every intent and rewrites every summary from that type's group filter
 * state. The change observer and the lifecycle observer are active only between onStart and
 * onStop.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessRequest;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.pushfilters.FilterAccessor;
import ru.pelraro.logic.pushfilters.OnFiltersLoadedListener;
import ru.pelraro.logic.pushfilters.PushFilter;
import ru.pelraro.logic.pushfilters.PushFilterChangedObserver;
import ru.pelraro.util.reporter.ErrorReporter;

public class PushFilterSettingsActivity extends BaseSettingsActivity implements OnFiltersLoadedListener.Subscriber {

    private FilterLifecycleObserver filterLifecycle;
    private PushFilterChangedObserver changeObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_filter_preference);
        setTitle(R.string.mapp_settings_filtration);

        // The lifecycle observer gets this activity as its subscriber, and the change observer is
        // built around it.
        filterLifecycle = new FilterLifecycleObserver(this, CommonDataManager.from(this));
        changeObserver = PushFilterChangedObserver.createGroupFiltersChangeObserver(filterLifecycle);

        // onFiltersLoaded dereferences this accessor, so the extra must be present when the
        // activity starts.
        FilterAccessor accessor = getIntent().getParcelableExtra("filters");
        for (PushFilter.Type type : PushFilter.Type.values()) {
            bindFilterExtras(type, accessor);
        }

        onFiltersLoaded(accessor);
    }

    /**
     * Every filter preference must declare an intent in the preference XML, because its extras are
     * written into the result of getIntent.
     */
    private void bindFilterExtras(PushFilter.Type type, FilterAccessor accessor) {
        Preference preference = findFilterPreference(type);
        Intent intent = preference.getIntent();
        intent.putExtra("extra_filter_type_key", type.getKey());
        intent.putExtra("extra_key", preference.getKey());
        intent.putExtra("extra_title", preference.getTitle());
        intent.putExtra("filters", accessor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the observer attached only while the
        // screen is visible.
        getDataManager().addObserver(changeObserver);
        filterLifecycle.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDataManager().removeObserver(changeObserver);
        filterLifecycle.stop();
    }

    @Override
    public void onFiltersLoaded(FilterAccessor accessor) {
        for (PushFilter.Type type : PushFilter.Type.values()) {
            Preference preference = findFilterPreference(type);
            preference.setSummary(getStateSummary(accessor.getGroupFilter(type).getState(), this));
            Intent intent = preference.getIntent();
            intent.putExtra("filters", accessor);
        }

        // When no mailbox has PUSH_FILTERS access, the SOCIAL and SERVICE preferences are disabled
        // and the other types stay enabled.
        if (shouldDisableSocialFilters()) {
            disableFilter(PushFilter.Type.SOCIAL);
            disableFilter(PushFilter.Type.SERVICE);
        }
    }

    @Override
    public void onFiltersLoadingFailed() {
        ErrorReporter.from(getApplicationContext())
                .error()
                .withMessage(getString(R.string.error_loading_push_filters))
                .show();
    }

    public void disableFilter(PushFilter.Type type) {
        findFilterPreference(type).setEnabled(false);
    }

    private Preference findFilterPreference(PushFilter.Type type) {
        return findPreference(type.getKey());
    }

    /**
     * Returns false at the first profile with PUSH_FILTERS access and true otherwise, including
     * for an empty profile list. With two profiles where only the second has access, the loop
     * returns false on the second.
     */
    public boolean shouldDisableSocialFilters() {
        final CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        final List<MailboxProfile> profiles = dataManager.getMailboxProfiles();
        for (final MailboxProfile profile : profiles) {
            if (dataManager.checkAccess(profile.getLogin(), AccessRequest.PUSH_FILTERS)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The cast requires the application object to be a MailApplication and throws otherwise.
     */
    protected CommonDataManager getDataManager() {
        return ((MailApplication) getApplicationContext()).getDataManager();
    }
}
