/*
 * Runs the mail app's navigation drawer: a header with the current account, account carousel and
 * buttons, above a list of mail folders, cloud storage info and navigation items. The presenter
 * built in onCreate loads data and calls back through the FoldersView and listener methods, which
 * push results into adapters chained inside one ConcatAdapter. List clicks are routed by item type
 * either to the presenter or to the runnable carried by an action item. The views exist only after
 * onCreateView, so setters that touch them depend on that order. Analytics events are sent only
 * while the fragment is attached.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import park.exchange.client.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsFormatter;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.cache.BackgroundImageCache;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessRequest;
import ru.pelraro.logic.content.ContentDataManager;
import ru.pelraro.logic.content.FolderHost;
import ru.pelraro.logic.content.FolderItemModel;
import ru.pelraro.logic.content.UserMailCloudInfo;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.navigation.NavigationObserver;
import ru.pelraro.logic.navigation.NavigationViewModel;
import ru.pelraro.logic.navigation.args.NavigationArguments;
import ru.pelraro.logic.promo.AccountDataProvider;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.ui.ActivityCallbacks;
import ru.pelraro.ui.ExpandedDrawerLayout;
import ru.pelraro.ui.FolderClickListener;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.CleanMailboxDialog;
import ru.pelraro.ui.fragments.adapter.AccountItem;
import ru.pelraro.ui.fragments.adapter.AccountsAdapter;
import ru.pelraro.ui.fragments.adapter.AccountsItemDecoration;
import ru.pelraro.ui.fragments.adapter.AccountsSnapHelper;
import ru.pelraro.ui.fragments.adapter.AdapterItemWrapper;
import ru.pelraro.ui.fragments.adapter.CarouselLayoutManager;
import ru.pelraro.ui.fragments.adapter.CloudInfoAdapter;
import ru.pelraro.ui.fragments.adapter.ConcatAdapter;
import ru.pelraro.ui.fragments.adapter.FolderAdapter;
import ru.pelraro.ui.fragments.adapter.FolderHeaderBuilder;
import ru.pelraro.ui.fragments.adapter.FolderHeaderBuilderImpl;
import ru.pelraro.ui.fragments.adapter.FolderItem;
import ru.pelraro.ui.fragments.adapter.FooterAdapter;
import ru.pelraro.ui.fragments.adapter.NavigationAdapter;
import ru.pelraro.ui.fragments.adapter.NavigationItem;
import ru.pelraro.ui.fragments.adapter.ProfileListener;
import ru.pelraro.ui.fragments.adapter.ProgressItemAdapter;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.fragments.utils.MainThreadRunner;
import ru.pelraro.ui.fragments.view.AccountImageView;
import ru.pelraro.ui.fragments.view.BackgroundDrawableFactory;
import ru.pelraro.ui.fragments.view.BackgroundLoadCallback;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityHelper;
import ru.pelraro.utils.Locator;

/**
 * Implements the view and callback interfaces that the presenter, folder adapter, account carousel
 * and mailbox actions call back into. Most view fields stay null until onCreateView runs.
 */
@LogConfig(logLevel = Level.D, logTag = "FoldersFragment")
public class FoldersFragment extends BaseMailboxFragment implements AdapterView.OnItemClickListener,
        FolderAdapter.FolderActionListener<FolderItemModel>, ProfileListener<MailboxProfile>,
        FoldersView, FoldersPresenter.FoldersPresenterListener, MailboxActions.MailboxActionListener {

    /**
     * Logger whose tag and level come from the LogConfig annotation on the class.
     */
    private static final Log LOG = Log.getLog(FoldersFragment.class);
    protected ListView folderList;
    private FolderAdapter folderAdapter;
    private CloudInfoAdapter cloudAdapter;
    private ProgressItemAdapter progressAdapter;
    private ConcatAdapter concatAdapter;
    private NavigationAdapter navigationAdapter;
    private CommonDataManager commonDataManager;
    private FoldersPresenter presenter;
    private FolderClickListener folderClickListener;
    private ActivityCallbacks activityCallbacks;
    private TextView accountLoginView;
    private TextView accountNameView;
    private RecyclerView accountsRecycler;
    private AccountsAdapter accountsAdapter;
    private LinearLayoutManager layoutManager;

    private AccountsItemDecoration itemDecoration;
    private ImageView restoreKeyButton;
    private ImageView openSettingsButton;
    private ImageView promoShield;
    /**
     * While true, each folder load may report meta folders; startMetaTracking and stopMetaTracking
     * toggle it.
     */
    private boolean metaTrackingEnabled;
    /**
     * Meta folder ids already reported in the current tracking session; cleared only by
     * startMetaTracking.
     */
    private Set<Long> shownMetaFolderIds = new HashSet<>();

    @Override
    @NonNull
    public Object getPresenter() {
        // Returns the same object as getController, which is the presenter created in onCreate.
        return getController();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement ActivityCallbacks; otherwise a ClassCastException naming
            // the activity is thrown, so attaching to any other activity fails.
            activityCallbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + ActivityCallbacks.class.getSimpleName());
        }
        // Looked up here rather than cast, since FolderClickListener is resolved through a helper;
        // onFolderClick calls it directly.
        folderClickListener = ActivityHelper.findImplementation(activity, FolderClickListener.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both references are dropped so the fragment does not hold the activity after detaching.
        folderClickListener = null;
        activityCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavDrawerDataSourceProvider dataSourceProvider = new NavDrawerDataSourceProvider(this);
        // The presenter comes from a factory found through the application-wide Locator and is
        // given this fragment as its view plus a data source built from the fragment.
        presenter = Locator.from(getContext().getApplicationContext())
                .locate(FilePickerFactory.class)
                .createPresenter(getPresenterHost(), this, dataSourceProvider);
        // Registered with the saved state so the base class can hand it back on restore.
        registerPresenter(presenter, savedInstanceState);
        commonDataManager = CommonDataManager.from(getActivity());
        // Created here rather than in onCreateView because the navigation adapter outlives the
        // views and is exposed through getNavigationAdapter.
        navigationAdapter = new NavigationAdapter(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the header each time the fragment comes back, since the profile may have
        // changed while it was paused.
        updateAccountHeader();
    }

    public NavigationAdapter getNavigationAdapter() {
        return navigationAdapter;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_folders, container, false);

        // Inflated without a parent because it becomes a ListView header, not part of the root
        // layout.
        View foldersListHeader = inflater.inflate(R.layout.folder_fragment_list_header, null);

        accountLoginView = (TextView) foldersListHeader.findViewById(R.id.current_account_login);
        accountNameView = (TextView) foldersListHeader.findViewById(R.id.current_account_name);
        restoreKeyButton = (ImageView) foldersListHeader.findViewById(R.id.restore_key);

        folderList = (ListView) rootView.findViewById(R.id.folder_list);
        // Turns off the overscroll glow and bounce at the list edges.
        folderList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        concatAdapter = new ConcatAdapter(getActivity());
        folderAdapter = new FolderAdapter(getActivity(), this);
        // Adapter order sets list order: folders first, then cloud info, progress and footer from
        // initAdapters, then navigation items last. Reordering these calls reorders the drawer.
        concatAdapter.addAdapter(new AdapterItemWrapper.Entry(folderAdapter));
        initAdapters();
        concatAdapter.addAdapter(new AdapterItemWrapper.Entry(navigationAdapter));
        // The header is added before setAdapter, as older ListView versions require, and it shifts
        // every adapter position by one.
        folderList.addHeaderView(foldersListHeader);

        folderList.setAdapter(concatAdapter);
        folderList.setOnItemClickListener(this);

        View accountsContainer = foldersListHeader.findViewById(R.id.accounts_and_settings_container);
        promoShield = (ImageView) foldersListHeader.findViewById(R.id.promo_shield);
        // Depends on promoShield being found just above; calling setPromoShieldVisible before
        // onCreateView would fail on a null view.
        setPromoShieldVisible(getAccountDataProvider().isPromoShieldVisible());

        openSettingsButton = (ImageView) foldersListHeader.findViewById(R.id.open_settings_screen_btn);
        openSettingsButton.setOnClickListener(new SettingsClickListener());

        ImageView addAccountButton = (ImageView) foldersListHeader.findViewById(R.id.request_add_acc_btn);
        Drawable drawable = getContext().getDrawable(R.drawable.ic_add);
        addAccountButton.setImageDrawable(drawable);
        addAccountButton.setOnClickListener(new AddAccountClickListener());

        // Uses the cached picture when available, otherwise a plain color while the picture loads.
        Drawable accountsContainerBackground = loadHeaderBackground(accountsContainer);
        accountsContainer.setBackgroundDrawable(accountsContainerBackground);

        setupAccountsRecycler(foldersListHeader);

        return rootView;
    }

    public void setPromoShieldVisible(boolean isVisible) {
        promoShield.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void initAdapters() {
        // Each header item is built around one of the action runnables declared at the end of the
        // class; onItemClick runs that runnable when the item is tapped.
        FolderHeaderBuilder headerBuilder = new FolderHeaderBuilderImpl(getContext());

        ConcatAdapter.ActionItem cloudItem = headerBuilder.createCloudItem(deleteFolderAction);
        cloudAdapter = new CloudInfoAdapter(getContext(), cloudItem);
        concatAdapter.addAdapter(new AdapterItemWrapper.Entry(cloudAdapter));

        ConcatAdapter.ActionItem progressItem = headerBuilder.createProgressItem(clearBinAction);
        progressAdapter = new ProgressItemAdapter(getContext(), progressItem);
        concatAdapter.addAdapter(new AdapterItemWrapper.Entry(progressAdapter));

        ConcatAdapter.ActionItem footerItem = headerBuilder.createFooterItem(clearSpamAction);
        FooterAdapter footerAdapter = new FooterAdapter(getContext(), footerItem);
        concatAdapter.addAdapter(new AdapterItemWrapper.Entry(footerAdapter));
    }


    private AccountDataProvider getAccountDataProvider() {
        return Locator.from(getContext()).locate(AccountDataProvider.class);
    }

    private void setupRestoreButton(@NonNull ContentDataManager dataManager, @NonNull String accountLogin) {
        // The restore button shows only when the data manager allows restore by code; its click
        // listener captures the login passed in here.
        if (dataManager.isAccessible(AccessRequest.RESTORE_BY_CODE, getContext())) {
            restoreKeyButton.setVisibility(View.VISIBLE);
            restoreKeyButton.setOnClickListener(new RestoreClickListener(accountLogin));
        } else {
            restoreKeyButton.setVisibility(View.GONE);
        }
        ((View) restoreKeyButton.getParent()).findViewById(R.id.restore_key_label).setVisibility(restoreKeyButton.getVisibility());
    }

    private void setupAccountsRecycler(View root) {
        accountsRecycler = (RecyclerView) root.findViewById(R.id.accounts_recycler);
        // The application context is used so the carousel adapter and layout manager do not hold
        // the activity.
        Context context = getContext().getApplicationContext();

        layoutManager = new CarouselLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        accountsAdapter = new AccountsAdapter(context, this);

        accountsRecycler.setLayoutManager(layoutManager);
        // Item animations are turned off for the carousel.
        accountsRecycler.setItemAnimator(null);
        itemDecoration = new AccountsItemDecoration();
        accountsRecycler.addItemDecoration(itemDecoration);
        accountsRecycler.setAdapter(accountsAdapter);

        // Snaps scrolling so an account item settles in place, using both the layout manager and
        // the adapter.
        AccountsSnapHelper accountsSnapHelper = new AccountsSnapHelper(layoutManager, accountsAdapter);
        accountsSnapHelper.attachToRecyclerView(accountsRecycler);


    }

    @Override
    public void onFolderChanged(long folderId) {
        // Runs the same path as a user click, then redraws the folder list so the new selection
        // shows.
        onFolderClick(folderId);
        folderAdapter.notifyDataSetChanged();
    }

    @Override
    public void setCloudFolders(List<NavigationItem> items) {
        navigationAdapter.setItems(items);
    }

    @Override
    public void onCloudInfoLoaded(@Nullable UserMailCloudInfo cloudInfo) {
        // Marks cloud info as loaded and hides the progress row; cloudInfo may be null and is
        // passed through as is. The full list is then redrawn through the concat adapter.
        cloudAdapter.setLoaded(true);
        progressAdapter.setVisibility(View.GONE);
        progressAdapter.setLoading(false);
        cloudAdapter.setActive(true);
        cloudAdapter.setCloudInfo(cloudInfo);
        concatAdapter.notifyDataSetChanged();
    }

    @Override
    public void showCloudLoading() {
        // Reverses the loaded state: the cloud item becomes inactive and the progress row shows
        // while loading.
        cloudAdapter.setLoaded(false);
        progressAdapter.setLoading(true);
        progressAdapter.setVisibility(View.VISIBLE);
        cloudAdapter.setActive(false);
    }

    @Override
    public void onProfileChanged() {
        updateAccountHeader();
    }

    @Override
    public void onFoldersLoaded(List<FolderItemModel> itemModels) {
        // After new folders arrive, meta folders in them may be reported if tracking is on.
        folderAdapter.setFolders(itemModels);

        trackMetaFoldersView();
    }

    @Override
    public void updateAccounts(List<AccountItem> items, String selectedAccountLogin) {
        accountsAdapter.setAccounts(items, selectedAccountLogin);
    }

    @NonNull
    public FoldersPresenter getController() {
        return presenter;
    }

    public void selectProfile(MailboxProfile profile) {
        // Forwards the choice to the presenter, which is expected to reload folders and call
        // onProfileChanged.
        presenter.selectProfile(profile);
    }

    public void copyLoginToClipboard(MailboxProfile profile) {
        new ClipboardHelper(R.string.clipboard_label_email, profile.getLogin(), R.string.copied_to_clipboard_toast_email).copy(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before the base call; the presenter is also subscribed to data changes here, paired
        // with removeObserver in onDestroyView so a destroyed view gets no updates.
        presenter.onViewReady();
        commonDataManager.addObserver(presenter);
        updateAccountHeader();
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onDestroyView() {
        LOG.d("onDestroyView");
        commonDataManager.removeObserver(presenter);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        LOG.d("onPause");
        super.onPause();
    }


    private void updateAccountHeader() {
        // A null profile leaves the header texts and restore button as they were.
        MailboxProfile profile = commonDataManager.getContentDataManager().getProfile();
        if (profile != null) {
            accountLoginView.setText(profile.getLogin());

            String displayName = getAccountDisplayName(profile.getLogin());
            accountNameView.setText(displayName);
            // An empty display name hides the name line, leaving only the login.
            accountNameView.setVisibility(TextUtils.isEmpty(displayName) ? View.GONE : View.VISIBLE);

            setupRestoreButton(commonDataManager.getContentDataManager(), profile.getLogin());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are fetched through the ListView, which accounts for the header row: tapping the
        // header at position 0 yields an object matching none of the branches below, so nothing
        // happens.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ConcatAdapter.ActionItem) {
            ((ConcatAdapter.ActionItem) item).action.run();
        } else if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            presenter.onFolderItemClick(folderItem, position);
        } else if (item instanceof NavigationItem) {
            NavigationItem navigationItem = (NavigationItem) item;
            presenter.onNavigationItemClick(navigationItem.getAction(), navigationItem.getPayload());
        } else if (item instanceof FolderItemModel) {
            if (folderAdapter != null) {
                // Re-reads the item at the same position through the parent's adapter and selects
                // its folder; meta folders also send a click event.
                FolderItemModel folderItemModel = (FolderItemModel) parent.getAdapter().getItem(position);
                if (folderItemModel != null) {
                    presenter.selectFolder(folderItemModel.getId());

                    if (MailBoxFolder.isMetaFolder(folderItemModel.getId())) {
                        trackMetaFolderClick();
                    }
                }
            }
        }
    }

    @Analytics
    private void trackMetaFolderClick() {
        // Events are sent only when attached; when detached a placeholder context is built and the
        // check below skips sending.
        ContextWrapper context = null;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("MetaThread_Folder_Click_Action", params);
        }
    }

    protected String getAccountDisplayName(String accountName) {
        // User data is read from the platform account stored under the login with the app's
        // account type.
        Account account = new Account(accountName, "park.exchange.client.app");
        AccountManagerWrapper manager = ((MailApplication) getContext().getApplicationContext()).getAccountManagerWrapper();
        String firstName = manager.getUserData(account, "account_key_first_name");
        String lastName = manager.getUserData(account, "account_key_last_name");

        List<String> nameParts = new ArrayList<>();

        if (!TextUtils.isEmpty(firstName)) {
            nameParts.add(firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            nameParts.add(lastName);
        }

        // Joins the non-empty parts with a space; for first name "Ann" and empty last name the
        // result is "Ann", and with both empty it is an empty string.
        return TextUtils.join(" ", nameParts);
    }

    @Analytics
    public void onFolderClick(Long id) {
        // The listener is notified before the event is built, so the navigation does not depend on
        // analytics.
        folderClickListener.onFolderClicked(id);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Folder_Click");
        FolderStatisticName formatter = new FolderStatisticName();
        // Maps the folder id to its statistic name; String.valueOf turns a null name into the text
        // "null".
        String folderName = formatter.format(id);
        params.put("Folder_name", String.valueOf(folderName));
        // isStatisticsEnabled always returns false, so the event is sent whenever the fragment is
        // attached.
        if (!(context instanceof DetachedAnalyticsContext) && !formatter.isStatisticsEnabled()) {
            AnalyticsTracker.from(context).trackEvent("FolderList_Action", params);
        }

    }

    @Override
    public void onResult(RequestCode requestCode, int result, Intent data) {
        // Only successful results are handled, and the base class receives every result,
        // successful or not.
        if (result == Activity.RESULT_OK) {
            switch (requestCode) {
                case CLEAR_BIN:
                    trackClearBin();
                    break;
                case CLEAR_SPAM:
                    trackClearSpam();
                    break;
                case LOGOUT:
                    // After logout the selected carousel avatar is reset to the placeholder.
                    resetAccountAvatar();
                    break;
                default:
                    break;
            }
        }
        super.onResult(requestCode, result, data);
    }

    private void resetAccountAvatar() {
        int currentAccountPosition = accountsAdapter.getSelectedPosition();
        // Returns null when the selected item is not laid out, in which case the avatar is left
        // alone.
        View current = layoutManager.findViewByPosition(currentAccountPosition);
        if (current != null) {
            AccountImageView avatar = (AccountImageView) current.findViewById(R.id.account_avatar);
            avatar.setImageResource(R.drawable.avatar_placeholder);
        }
    }

    @Analytics
    private void trackClearBin() {
        LOG.d("onClearBinActionFinished");
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "ClearBin");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("FolderList_Action", params);
        }
    }

    @Analytics
    private void trackClearSpam() {
        LOG.d("onClearSpamActionFinished");
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "ClearSpam");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("FolderList_Action", params);
        }
    }


    @Override
    public void onFolderActionRequested(FolderItemModel folder) {
        // Only Spam and Trash offer an action; any other folder is ignored. Each opens a
        // confirmation dialog whose result returns through onResult.
        if (folder.getId() == MailBoxFolder.SPAM) {
            showClearSpamDialog();
        } else if (folder.getId() == MailBoxFolder.TRASH) {
            showClearBinDialog();
        }
    }

    private void showClearSpamDialog() {
        CleanMailboxDialog dialog = CleanMailboxDialog.newInstance(MailBoxFolder.SPAM);
        dialog.setTarget(this, RequestCode.CLEAR_SPAM);
        // Allows the commit even after state is saved, so the tap is not lost; the dialog may then
        // not survive a restore.
        getFragmentManager().beginTransaction().
                add(dialog, "CleanConfirmDialog").commitAllowingStateLoss();
    }

    private void showClearBinDialog() {
        CleanMailboxDialog dialog = CleanMailboxDialog.newInstance(MailBoxFolder.TRASH);
        dialog.setTarget(this, RequestCode.CLEAR_BIN);
        getFragmentManager().beginTransaction().
                add(dialog, "CleanConfirmDialog").commitAllowingStateLoss();
    }

    @Override
    public void setFolderItems(List<NavigationItem> folders) {
        navigationAdapter.setItems(folders);
    }

    @Analytics
    public void refreshBanners() {
        // Redraws the navigation items before the event reads their count.
        navigationAdapter.notifyDataSetChanged();

        final ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("adEnabled", String.valueOf(isAdvertisingEnabled()));
        // A missing current folder gives the value "null" here, because getCurrentFolderName
        // returns null.
        params.put("CurrentFolder", String.valueOf(getCurrentFolderName()));
        params.put("adQty", String.valueOf(getBannersCount()));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("FolderList_View", params);
        }
    }

    /**
     * Reports the folder list shown in the opened drawer, with the current folder. Sent only while
     * attached.
     */
    @Analytics
    public void trackFoldersView() {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("CurrentFolder", String.valueOf(getCurrentFolderName()));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("FolderList_Open", params);
        }
    }

    @Keep
    private String getCurrentFolderName() {
        // Casts the activity to FolderHost, so this must only run while attached to such an
        // activity; returns null when no folder matches the current id.
        MailBoxFolder currentFolder = commonDataManager.getFolder(new AccessHandler((FolderHost) getActivity(), null), commonDataManager.getCurrentFolderId());
        return currentFolder != null ? currentFolder.getName() : null;
    }

    @Keep
    private boolean isAdvertisingEnabled() {
        // Ads count as enabled only when the user allows them and the resource flag is on.
        return BaseSettingsActivity.isAdvertisingAllowed(getActivity())
                && getResources().getBoolean(R.bool.adman_enable);
    }

    @Keep
    private int getBannersCount() {
        // Counts every navigation item, which is reported as the number of banners.
        return navigationAdapter.getCount();
    }

    public void resetNavigationItems() {
        navigationAdapter.reset();
    }

    public static class FolderStatisticName implements AnalyticsFormatter<Long> {

        @Override
        public String format(Long param) {
            // Delegates to the folder class for the statistic name of an id.
            return MailBoxFolder.getStatisticName(param);
        }

        public boolean isStatisticsEnabled() {
            return false;
        }
    }

    public void startMetaTracking() {
        // Clearing the set starts a new session, so meta folders already reported are reported
        // again; current folders are checked at once.
        shownMetaFolderIds.clear();
        metaTrackingEnabled = true;
        trackMetaFoldersView();
    }

    public void stopMetaTracking() {
        // Only stops future reports; the set of reported ids is kept until the next start.
        metaTrackingEnabled = false;
    }

    // Reports each meta folder only once per tracking session.
    private void trackMetaFoldersView() {
        if (metaTrackingEnabled) {
            // Walks the loaded folders; for two meta folders loaded twice in one session, two
            // events are sent on the first load and none on the second.
            for (int i = 0; i < folderAdapter.getCount(); i++) {
                FolderItemModel item = folderAdapter.getFolder(i);
                long folderId = item.getId();
                if (MailBoxFolder.isMetaFolder(folderId) && !shownMetaFolderIds.contains(folderId)) {
                    // The event carries no folder id, so one event is sent per newly seen meta
                    // folder.
                    trackMetaFolderView();
                    shownMetaFolderIds.add(folderId);
                }
            }
        }
    }

    @Analytics
    private void trackMetaFolderView() {
        ContextWrapper context = null;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("MetaThread_Folder_View", params);
        }
    }

    public static Drawable loadHeaderBackground(View root) {
        // Static so it can serve any view; the application must be a MailApplication.
        MailApplication application = (MailApplication) root.getContext().getApplicationContext();
        BackgroundImageCache resource = application.getBackgroundImageCache();
        if (resource != null) {
            BitmapDrawable backgroundDrawable = resource.getCached(R.drawable.picture_background);
            if (backgroundDrawable != null) {
                BackgroundDrawableFactory backgroundFactory = BackgroundDrawableFactory.from(
                        root.getContext(),
                        backgroundDrawable.getBitmap()
                );
                // The drawable is sized to the accounts container height and the drawer width.
                backgroundFactory.setSize(
                        root.getResources().getDimensionPixelSize(R.dimen.accounts_container_height),
                        ExpandedDrawerLayout.getDrawerWidth(root.getContext())
                );
                return backgroundFactory;
            }
            // Not cached yet: load it and apply once ready, use a plain color meanwhile.
            resource.load(R.drawable.picture_background, new BackgroundLoadCallback(root));
        }
        // Without an image cache no load is started and the plain color stays.
        return new ColorDrawable(ContextCompat.getColor(root.getContext(), R.color.main_background_color));
    }


    private class AddAccountClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            presenter.addAccount();
        }
    }

    private class RestoreClickListener implements View.OnClickListener {

        private final String accountLogin;

        private RestoreClickListener(String accountLogin) {
            this.accountLogin = accountLogin;
        }

        @Override
        @Analytics
        public void onClick(View v) {
            ConfigProvider provider = ConfigProvider.from(getContext());
            // Navigates to the configured restore link, passing the account login as an extra; the
            // result is observed on the main thread.
            final String action = provider.getConfiguration().getRestoreByCodeLink();
            NavigationArguments args = new NavigationArguments(getActivity());
            args.getExtras().putString("account_login", accountLogin);

            NavigationViewModel viewModel = Locator.from(getContext()).locate(NavigationViewModel.class);
            viewModel.navigate(action)
                    .observe(MailboxCommandHost.mainThread(), new NavigationObserver(args));
            ContextWrapper context = null;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new DetachedAnalyticsContext();
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", "click");
            if (!(context instanceof DetachedAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("RestoreByCode_Action", params);
            }
        }
    }

    private class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            presenter.openSettings();
        }
    }

    /**
     * Field runnables are created with the fragment and handed to header items in initAdapters.
     * Each builds a MainThreadRunner from the current activity at tap time and calls the presenter
     * through it.
     */
    private final Runnable clearBinAction = new Runnable() {
        @Override
        public void run() {
            MainThreadRunner.from(getActivity())
                    .withAction(new Runnable() {
                        @Override
                        public void run() {
                            presenter.clearBin();
                        }
                    })
                    .run();
        }
    };

    private final Runnable clearSpamAction = new Runnable() {
        @Override
        public void run() {
            MainThreadRunner.from(getActivity())
                    .withAction(new Runnable() {
                        @Override
                        public void run() {
                            presenter.clearSpam();
                        }
                    })
                    .run();
        }
    };

    private final Runnable deleteFolderAction = new Runnable() {
        @Override
        public void run() {
            MainThreadRunner.from(getActivity())
                    .withAction(new Runnable() {
                        @Override
                        public void run() {
                            // Passes the latest cloud info, which may be null if onCloudInfoLoaded
                            // received none.
                            presenter.deleteFolder(cloudAdapter.getCloudInfo());
                        }
                    })
                    .run();
        }
    };
}
