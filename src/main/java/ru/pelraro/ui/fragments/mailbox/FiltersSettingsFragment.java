/*
 * Shows one account's mail filters in a list under a toolbar, and lets the user open, edit, add or
 * delete a filter. On creation it reads the account name from the arguments and, when a profile
 * exists, asks for an expedited sync. Building the view fills the list from filters the data
 * manager already holds, or, when it holds none, shows a loading dialog and requests them through
 * an access event. A resource observer registered in onCreateView and unregistered in
 * onDestroyView reloads the list on each content change, and every resume requests fresh user
 * data. A confirmed delete reloads the filters and records an analytics event while the fragment
 * is attached.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.data.dao.ResourceObserver;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.DefaultUserDataCallback;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.FilterActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.DeleteFilterDialog;
import ru.pelraro.ui.fragments.adapter.FiltersAdapter;
import ru.pelraro.ui.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.uikit.dialog.LoadingDialog;

public class FiltersSettingsFragment extends BaseMailFragment {

    private CommonDataManager dataManager;
    private Toolbar toolbar;
    private LoadingDialog progressDialog;
    private ListView filtersList;
    private FiltersAdapter filtersAdapter;
    private View emptyView;

    private String accountName;

    /**
     * Watches the filters table content type; on each notification it rereads the filters for
     * accountName from the data manager.
     */
    private ResourceObserver filtersObserver = new FiltersObserver("vnd.android.cursor.dir/vnd.park.exchange.client.app.content.filters_table");

    private OnClickListener editClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // The adapter must tag the edit button with its Filter, or this cast fails; the edit
            // screen is reached through an action string rather than a class.
            Filter filter = (Filter) view.getTag();
            Intent intent = new Intent(getString(R.string.action_edit_filter));
            intent.putExtra("filter_id", filter.getId());
            intent.putExtra("account_name", accountName);
            startActivity(intent);
        }
    };

    private OnClickListener filterInfoClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is read from the row's filter_info child, not the clicked view, so every row
            // given this listener needs that child tagged with a Filter.
            View view = v.findViewById(R.id.filter_info);
            Filter filter = (Filter) view.getTag();
            openFilter(filter);
        }
    };

    private OnClickListener deleteClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Filter filter = (Filter) view.getTag();
            // Only one id is passed, as a one-element string array; the dialog reports back
            // through onActivityResult with DELETE_FILTER as the request code.
            DeleteFilterDialog deleteDialog = DeleteFilterDialog.newInstance(accountName, new String[]{String.valueOf(filter.getId())});
            deleteDialog.setTarget(FiltersSettingsFragment.this, RequestCode.DELETE_FILTER);
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost of the dialog not being restored.
            getFragmentManager().beginTransaction().add(deleteDialog, "DeleteFilterDialog")
                    .commitAllowingStateLoss();
        }
    };

    public static FiltersSettingsFragment newInstance(String accountName) {
        FiltersSettingsFragment fragment = new FiltersSettingsFragment();
        Bundle args = new Bundle();
        // The "account_name" key is read back in onCreate and by RefreshFiltersEvent, so all three
        // must use the same key.
        args.putString("account_name", accountName);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was built through newInstance; a
        // fragment made any other way throws here.
        accountName = getArguments().getString("account_name");

        dataManager = CommonDataManager.from(getActivity());
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setText(getActivity().getString(R.string.progress_load_filters));
        requestSync();
    }

    // Asks for an immediate manual sync of the current profile's account
    private void requestSync() {
        MailboxProfile me = dataManager.getContentDataManager().getProfile();
        if (me != null) {
            // Nothing is synced when there is no profile; the account is built from the profile's
            // login, not from accountName.
            Account account = new Account(me.getLogin(), "park.exchange.client.app");
            Bundle args = new Bundle();
            args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            // Under ContentResolver's rules, the manual flag makes the sync ignore the user's sync
            // settings and backoff, and the expedited flag puts it at the front of the queue.
            args.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            dataManager.requestSync(account, "park.exchange.client.app.contacts", args);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so observer callbacks stop touching the
        // adapter and list once the view is gone.
        dataManager.unregisterObserver(filtersObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the root's layout params from the XML.
        View view = inflater.inflate(R.layout.filters_settings, null);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.filters);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the new-filter item is handled; returning false leaves other items to the
                // default handling.
                if (item.getItemId() == R.id.toolbar_action_new_filter) {
                    Intent intent = new Intent(getString(R.string.action_add_filter));
                    intent.putExtra("account_name", accountName);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        toolbar.inflateMenu(R.menu.filters);


        filtersList = (ListView) view.findViewById(R.id.listView);
        emptyView = view.findViewById(R.id.empty);

        filtersAdapter = new FiltersAdapter(getActivity());
        // Thread display is looked up with a fresh MailboxProfile built only from the account
        // name.
        filtersAdapter.setThreadPreference(ThreadPreferenceActivity.isThreadsEnabled(getActivity(), new MailboxProfile(accountName)));
        filtersAdapter.setInfoClickListener(filterInfoClickListener);
        filtersAdapter.setEditClickListener(editClickListener);
        filtersAdapter.setDeleteClickListener(deleteClickListener);
        filtersList.setAdapter(filtersAdapter);

        List<Filter> filters = dataManager.getFilters(accountName);
        // An empty result from the cache is treated as "not loaded yet", so an account that truly
        // has no filters shows the dialog and reloads each time the view is built.
        if (filters.size() == 0) {
            progressDialog.show();
            loadFilters(accountName);
        } else {
            filtersAdapter.setFilters(filters);
            updateEmptyView();

        }

        // Registered after the first fill, so later changes, including the results of the load
        // above, refresh the list.
        dataManager.registerObserver(filtersObserver);

        return view;
    }

    private void updateEmptyView() {
        // The empty view is attached only once data has arrived, so an empty list is not announced
        // while filters are still loading.
        filtersList.setEmptyView(emptyView);
    }


    private void openFilter(Filter filter) {
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("filter_id", filter.getId());
        intent.putExtra("account_name", accountName);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFilters();
    }


    /**
     * Static and serializable, so the event keeps no hidden reference to the fragment and reaches
     * it only through its owner; the account name is read from the owner's arguments when access
     * runs.
     */
    private static class RefreshFiltersEvent extends FragmentAccessEvent<FiltersSettingsFragment, DataManager.UserDataCallback> {

        private static final long serialVersionUID = 8972854634705380026L;

        protected RefreshFiltersEvent(FiltersSettingsFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            Bundle args = getOwnerOrThrow().getArguments();
            final String accountName = args.getString("account_name");
            getDataManagerOrThrow().requestUserData(handler, accountName, this);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }

        @NonNull
        @Override
        protected DataManager.UserDataCallback getCallHandler(@NonNull FiltersSettingsFragment owner) {
            // The result goes to a default callback, so this fragment adds no handling of its own
            // for the returned user data.
            return new DefaultUserDataCallback();
        }
    }

    private void refreshFilters() {

        performAccess(new RefreshFiltersEvent(this));
    }


    private void loadFilters(String accountName) {

        performAccess(new GetFiltersEvent(this, accountName));
    }


    /**
     * Named like its base class, which is why the superclass is written with its full package
     * name.
     */
    private static class GetFiltersEvent extends ru.pelraro.logic.content.GetFiltersEvent<FiltersSettingsFragment> {

        private static final long serialVersionUID = -546199459996981090L;

        protected GetFiltersEvent(FiltersSettingsFragment owner, String mailboxName) {
            super(owner, mailboxName);
        }

        @Override
        protected void onFiltersLoadingCompleted(@NonNull FiltersSettingsFragment owner, @NonNull List<Filter> filters) {
            // On completion the adapter gets the loaded list, the empty view is attached and the
            // dialog is closed, the same steps the observer takes.
            owner.filtersAdapter.setFilters(filters);
            owner.updateEmptyView();
            owner.hideProgress();
        }
    }

    private class FiltersObserver extends ResourceObserver {

        public FiltersObserver(String... uriString) {
            super(uriString);
        }

        @Override
        public void onChanged() {
            // Reads the filters synchronously from the data manager rather than from the
            // notification, so every change, whatever its kind, reloads the whole list.
            filtersAdapter.setFilters(dataManager.getFilters(accountName));
            updateEmptyView();
            hideProgress();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled exactly like a change.
            this.onChanged();
        }
    }

    private void hideProgress() {
        // Checking for null and for showing makes repeated calls from the observer and from
        // GetFiltersEvent harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only a confirmed result from the delete dialog counts; a cancel or other request codes
        // are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.DELETE_FILTER) {
            trackFilterDeleted();
        }
    }


    @Analytics
    private void trackFilterDeleted() {
        // The reload runs even when the fragment is no longer added; only the tracking below
        // depends on being attached.
        loadFilters(accountName);
        // A DetachedAnalyticsContext stands in when there is no activity, and the instanceof check
        // below then skips the event.
        ContextWrapper context = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        // LinkedHashMap keeps the parameters in insertion order when they are sent.
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Delete");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context)
                    .trackEvent("Settings_Filters_Action", params);
        }
    }
}
