/*
 * Hosts the mailbox screen: a mail list, a left-edge folder drawer, and the mail view and floating
 * reply menu inherited from TwoPanelActivity. onCreate sets up the toolbar, adds the list and
 * folder fragments by tag, starts analytics initialisation on the IPC executor and fires an
 * account access event. The ActionBarConfiguration enum holds the back and home behaviour; it is
 * saved with the instance state and reset to STANDARD whenever the folder or account changes.
 * Account and folder listeners are added in onResume and removed in onPause, and the drawer
 * listener is registered in onPostResume and removed in onStop. A configuration observer is
 * attached on resume and detached after its first result, which runs the privacy-agreement and
 * outdated-mail checks.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nobu_games.android.view.web.MailWebView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsFormatter;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.ObservableCommand.ResultCallback;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.Configuration;
import ru.pelraro.config.ConfigurationObserver;
import ru.pelraro.config.DetachableConfigurationObserver;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.promo.AccountDataProvider;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.CallHandler;
import ru.pelraro.logic.content.ContentDataManager;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.OnMailItemSelectedListener;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.SetAccountEvent;
import ru.pelraro.logic.content.SnackbarUpdater;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.ui.dialogs.EntityAction;
import ru.pelraro.ui.dialogs.OutdatedMailDialog;
import ru.pelraro.ui.dialogs.PrivacyAgreementChangedDialog;
import ru.pelraro.ui.fragments.adapter.MailListAdapter;
import ru.pelraro.ui.fragments.mailbox.CloudActivity;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;
import ru.pelraro.ui.fragments.mailbox.FloatingMenuFragment;
import ru.pelraro.ui.fragments.mailbox.FoldersFragment;
import ru.pelraro.ui.fragments.mailbox.MailViewFragment;
import ru.pelraro.ui.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.ui.fragments.mailbox.MailsFragment;
import ru.pelraro.ui.fragments.mailbox.ReplyMessageMenuFragment;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.ui.fragments.tutorial.delegate.TutorialViewDelegate;
import ru.pelraro.ui.fragments.view.RelativeLayoutPosition;
import ru.pelraro.ui.fragments.view.drawer.DrawerLayout;
import ru.pelraro.uikit.actionbar.ActionBarAnimator;
import ru.pelraro.uikit.actionbar.ActionBarAnimatorFactory;
import ru.pelraro.ui.writemail.NewMailActivity;
import ru.pelraro.util.LocatorService;
import ru.pelraro.util.analytics.AnalyticsInitializer;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "SlideStackActivity")
public class SlideStackActivity extends TwoPanelActivity implements MailWebView.ActionModeListener, ConfigurationObserver,
        DataManager.LogoutListener, DataManager.FolderListener, DataManager.AccountListener, OnMailItemSelectedListener,
        ActivityCallbacks, DrawerHost, MailListAdapter.Host, FloatingMenuFragment.Host,
        CloudActivity, ToolbarHost, ActionBarAnimatorOwner, FolderClickListener, SnackbarHost, TutorialHost, MailViewHost {
    
    /**
     * Used by PrivacyAgreementEvent to log profiles that cannot take part in the newsletters
     * feature.
     */
    private static final Log LOG = Log.getLog(SlideStackActivity.class);
    /**
     * Key under which onSaveInstanceState stores actionBarConfiguration and
     * restoreActionBarConfiguration reads it back.
     */
    private static final String EXTRA_ACTION_BAR_CONFIGURATION = "extra_action_bar_configuration";
    /**
     * Long extra read by handleLaunchIntent as the folder to open in meta-thread mode; an absent
     * extra yields 0, the inbox id used throughout this class.
     */
    private static final String EXTRA_META_THREAD_FOLDER = "extra_meta_thread_folder";
    /**
     * Tags let setupFragments detect fragments the FragmentManager restored after recreation, so
     * they are not added twice; the find methods also look the fragments up by these tags.
     */
    private static final String FRAGMENT_TAG_DRAWER_MAILS = "navigation_drawer_mails";
    private static final String FRAGMENT_TAG_DRAWER_FOLDERS = "navigation_drawer_folders";
    
    /**
     * A single instance is kept so that removeDrawerListener in unregisterDrawerListener removes
     * the same object that registerDrawerListener added.
     */
    @NonNull
    private final DrawerListener drawerListener = new DrawerListener();
    private CustomToolbar toolbar;
    private ExpandedDrawerLayout drawerLayout;
    /**
     * Switched to META_THREADS only by handleLaunchIntent; folder clicks, account changes, folder
     * resets and resuming on a non-meta folder put it back to STANDARD.
     */
    private ActionBarConfiguration actionBarConfiguration = ActionBarConfiguration.STANDARD;
    private ActionBarStateListener actionBarStateListener;
    private AccountDataProvider accountDataProvider;
    private SnackbarUpdater snackbarUpdater;
    @Nullable
    private DetachableConfigurationObserver configurationObserver;
    /**
     * Cached by onFragmentsAttached and null before that, which is why showMessage and
     * onRequestResult check it before use.
     */
    private MailsFragment mailsFragment;
    /**
     * Created lazily by getActionBarAnimator and replaced when action mode starts or ends, so it
     * always animates the bar that is currently visible.
     */
    private ActionBarAnimator actionBar;
    private ActivityTutorialDelegate tutorialDelegate;

    /**
     * Strategy for back, home and navigation-icon handling, chosen by whether the list was opened
     * as a meta-thread folder.
     */
    private enum ActionBarConfiguration {
        @SuppressWarnings("deprecation")
        STANDARD {
            @Override
            boolean onBackPressed(@NonNull SlideStackActivity activity) {
                // Back in the inbox (folder 0) is not consumed, so the activity's default back
                // handling runs. In any other folder it returns to the inbox: from folder 5 the
                // first back press shows the inbox and the second falls through.
                if (activity.getCurrentFolderId() == 0L) {
                    return false;
                }
                goBackToInbox(activity);
                return true;
            }

            @Override
            boolean onHomePressed(@NonNull SlideStackActivity activity) {
                // Never consumed, so onToolbarHomeClick falls through to handleHomeAction and
                // toggles the drawer.
                return false;
            }

            @Override
            void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable icon) {
                // Uses whatever icon the caller supplies, unlike META_THREADS.
                setActionBarNavigationIcon(activity, icon);
            }
        },
        /**
         * Opened from a meta-thread launch intent; both back and home always return to the inbox
         * and drop back to STANDARD.
         */
        META_THREADS {
            @Override
            boolean onBackPressed(@NonNull SlideStackActivity activity) {
                goBackToInbox(activity);
                return true;
            }

            @Override
            boolean onHomePressed(@NonNull SlideStackActivity activity) {
                goBackToInbox(activity);
                return true;
            }

            @Override
            @SuppressWarnings("deprecation")
            void setNavigationIcon(@NonNull final SlideStackActivity activity, @Nullable Drawable icon) {
                // Ignores the supplied icon and always shows the up-arrow drawable, so the home
                // button reads as "back to inbox".
                setActionBarNavigationIcon(activity, AppCompatResources.getDrawable(activity, R.drawable.ic_action_up_normal));
            }
        };

        /**
         * Asks the list fragment to redraw its action bar for the current mode; nothing happens
         * while the fragment is not yet cached.
         */
        void configureActionBar(@NonNull SlideStackActivity activity) {
            MailsAbstractFragment fragment = activity.getMailsFragment();
            if (fragment != null) {
                fragment.updateActionBar();
            }
        }

        abstract boolean onBackPressed(@NonNull SlideStackActivity activity);

        abstract boolean onHomePressed(@NonNull SlideStackActivity activity);

        /**
         * Looks the toolbar up by id on every call instead of using the activity's toolbar field.
         */
        protected void setActionBarNavigationIcon(@NonNull Activity activity, @Nullable Drawable icon) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).setNavigationIcon(icon);
        }

        /**
         * The mode is switched before selectFolder so that anything checking isMetaThreadsMode
         * during the folder change already sees STANDARD; the action bar is then refreshed to
         * match.
         */
        protected void goBackToInbox(@NonNull SlideStackActivity activity) {
            activity.actionBarConfiguration = STANDARD;
            activity.selectFolder(0L);
            configureActionBar(activity);
        }

        abstract void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable icon);
    }

    @Override
    @SuppressWarnings("deprecation")
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so getTutorialController and getTutorialViewDelegate
        // already return it if anything reached from the base class asks for them.
        tutorialDelegate = createTutorialDelegate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_stack);
        // Restored before the toolbar and fragments are set up, so they start in the saved mode;
        // on a first launch the field keeps its STANDARD default.
        restoreActionBarConfiguration(savedInstanceState);
        setupToolbar();
        setupFragments();
        ViewGroup coordinatorLayout = (ViewGroup) findViewById(R.id.coordinator_layout);
        snackbarUpdater = new SnackbarUpdater(coordinatorLayout, getLayoutInflater(), getAppContext());
        accountDataProvider = Locator.from(getAppContext()).locate(AccountDataProvider.class);
        // Tracker initialisation runs as a command on the IPC executor rather than on the main
        // thread.
        new AnalyticsCommand(this).execute(ArbiterProvider.getArbiter(this));
        performAccessEvent(new BaseMailActivity.ChangeAccountAccessEvent(getAccessFragment()));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("fromPush", String.valueOf(isLaunchFromPush()));
        // format("") has a side effect: it records whether a profile exists, so hasNoProfile is
        // only meaningful after this call.
        ThreadTitleProvider threadTitleProvider = new ThreadTitleProvider(getApplicationContext());
        params.put("Thread", String.valueOf(threadTitleProvider.format("")));
        boolean noProfile = threadTitleProvider.hasNoProfile();
        FoldersFragment.FolderStatisticName folderStatisticName = new FoldersFragment.FolderStatisticName();
        params.put("Folder_name", String.valueOf(folderStatisticName.format(getCurrentFolderId())));
        boolean isValidFolder = folderStatisticName.isStatisticsEnabled();
        // MessageList_View is sent only when the activity is not a DetachedAnalyticsContext, a
        // profile exists, and isStatisticsEnabled returned false for the current folder.
        if (!((Object) this instanceof DetachedAnalyticsContext) && !noProfile && !isValidFolder) {
            AnalyticsTracker.from(this).trackEvent("MessageList_View", params);
        }
    }

    private void restoreActionBarConfiguration(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            actionBarConfiguration = (ActionBarConfiguration) savedInstanceState.getSerializable(EXTRA_ACTION_BAR_CONFIGURATION);
        }
    }

    private void setupFragments() {
        // The folder frame's width is set from ExpandedDrawerLayout.getDrawerWidth before the
        // fragments are added to it.
        drawerLayout = (ExpandedDrawerLayout) findViewById(R.id.drawer_layout);
        View folders = drawerLayout.findViewById(R.id.folders_fragment_frame);
        ViewGroup.LayoutParams layoutParams = folders.getLayoutParams();
        layoutParams.width = ExpandedDrawerLayout.getDrawerWidth(getApplicationContext());
        folders.setLayoutParams(layoutParams);

        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DRAWER_MAILS) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.mail_fragment_frame, new MailsFragment(), FRAGMENT_TAG_DRAWER_MAILS)
                    .commit();
        }
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DRAWER_FOLDERS) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.folders_fragment_frame, new FoldersFragment(), FRAGMENT_TAG_DRAWER_FOLDERS)
                    .commit();
        }
        // Runs the commits immediately, so findMailsFragment and findFoldersFragment return the
        // fragments as soon as onCreate finishes.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void registerDrawerListener() {
        // Removing first ensures the listener is present at most once, however many times
        // onPostResume runs.
        unregisterDrawerListener();
        drawerLayout.addDrawerListener(drawerListener);
    }

    private void unregisterDrawerListener() {
        drawerLayout.removeDrawerListener(drawerListener);
    }

    private void setupToolbar() {
        toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.getTitleView()).setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }

    private ActivityTutorialDelegate createTutorialDelegate() {
        return new ActivityTutorialDelegate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The animator is reset and listeners re-added on every resume; the listeners are removed
        // again in onPause.
        getActionBarAnimator().reset();
        getDataManager().addAccountListener(this);
        getDataManager().addFolderListener(this);
        // Drops meta-thread mode if the current folder is no longer a meta folder.
        updateActionBarForFolder();
        attachConfigurationObserver();
    }

    @Override
    public void requestStoragePermissions(List<Permission> permissions) {
        requestPermissions(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
    }

    private void attachConfigurationObserver() {
        // Guards against stacking observers; since onConfigChanged and onConfigurationLoadFailed
        // null the field, each later resume re-attaches and the privacy checks run again.
        if (configurationObserver == null) {
            configurationObserver = new DetachableConfigurationObserver();
            ConfigProvider.from(getApplicationContext()).getObservableConfig()
                    .observe(MailboxCommandHost.mainThread(), configurationObserver);
            configurationObserver.onAttach(this);
        }
    }

    private void updateActionBarForFolder() {
        // In a meta folder the current mode, possibly META_THREADS, is kept; any other folder
        // forces STANDARD.
        if (!MailBoxFolder.isMetaFolder(getCurrentFolderId())) {
            resetActionBarConfiguration();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Enum constants are Serializable, so the mode round-trips through the Bundle.
        outState.putSerializable(EXTRA_ACTION_BAR_CONFIGURATION, actionBarConfiguration);
    }

    @Override
    protected boolean canShowHeader(HeaderInfo headerInfo) {
        // A header is shown only if it belongs to the signed-in account and folder and the list
        // fragment has a current header.
        return super.canShowHeader(headerInfo) && isCurrentAccountHeader(headerInfo)
                && findMailsFragment().getCurrentHeader() != null;
    }

    @Override
    protected boolean canShowMailView() {
        return super.canShowMailView() && !findMailsFragment().isInEditMode();
    }

    /**
     * Matches on the current profile's login, with no profile meaning no match, and on folder.
     * Under a virtual folder any folder id is accepted. Example: current folder virtual, header
     * folder 7, same login, gives true; current folder 3, header folder 7, gives false. A null
     * account name always gives false.
     */
    public boolean isCurrentAccountHeader(HeaderInfo headerInfo) {
        MailboxProfile profile = getDataManager().getContentDataManager().getProfile();
        String current = profile == null ? null : profile.getLogin();
        long currentFolderId = getDataManager().getCurrentFolderId();
        return headerInfo.getAccountName() != null
                && headerInfo.getAccountName().equals(current)
                && (MailBoxFolder.isVirtual(currentFolderId) || headerInfo.getFolderId() == currentFolderId);
    }

    /**
     * Returns a boxed Long; the enum's comparison with 0L unboxes it.
     */
    private Long getCurrentFolderId() {
        return getDataManager().getCurrentFolderId();
    }

    @Nullable
    @Override
    protected ViewGroup getMailViewContainer() {
        // These lookups supply TwoPanelActivity with the views from the slide_stack layout that it
        // fills.
        return (ViewGroup) findViewById(R.id.mail_view_fragment_container);
    }

    @Nullable
    @Override
    protected RelativeLayoutPosition getContainerLayout() {
        return (RelativeLayoutPosition) findViewById(android.support.design.R.id.container);
    }

    @Nullable
    @Override
    protected MailsAbstractFragment getMailsFragment() {
        return mailsFragment;
    }

    @Nullable
    @Override
    protected FloatingMenuFragment createFloatingMenuFragment() {
        return new ReplyMessageMenuFragment();
    }

    @Nullable
    @Override
    protected ViewGroup getFloatingMenuContainer() {
        return (ViewGroup) findViewById(R.id.floating_menu_fragment_container);
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Like and plus-one results go to the list fragment first; every result, including these,
        // then goes to the base class.
        if (isSocialRequest(requestCode)) {
            MailsFragment mailsFragment = this.mailsFragment;
            if (mailsFragment != null) {
                mailsFragment.onRequestResult(requestCode, resultCode, data);
            }
        }
        super.onRequestResult(requestCode, resultCode, data);
    }

    private boolean isSocialRequest(RequestCode requestCode) {
        return RequestCode.FACEBOOK_LIKE == requestCode || RequestCode.PLUS_ONE == requestCode;
    }

    @Override
    public void onFragmentsAttached() {
        // The first non-null lookup is kept for the activity's lifetime.
        if (mailsFragment == null) {
            mailsFragment = findMailsFragment();
        }
        super.onFragmentsAttached();
    }

    @Override
    public boolean isMetaThreadsMode() {
        return actionBarConfiguration == ActionBarConfiguration.META_THREADS;
    }

    @Override
    protected boolean isEntityActionResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only OK results whose request code maps to an EntityAction count as entity actions.
        return resultCode == Activity.RESULT_OK && EntityAction.from(requestCode) != null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        getDataManager().removeAccountListener(this);
        getDataManager().removeFolderListener(this);
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onPostResume; it is removed before the base class stops.
        stopDrawerListening();
        super.onStop();
    }

    @Override
    @Analytics
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent in handleLaunchIntent sees the new one.
        setIntent(intent);
        handleIntent(intent);
        performAccessEvent(new BaseMailActivity.ChangeAccountAccessEvent(getAccessFragment()));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("fromPush", String.valueOf(isLaunchFromPush()));
        FoldersFragment.FolderStatisticName folderStatisticName = new FoldersFragment.FolderStatisticName();
        params.put("Folder_name", String.valueOf(folderStatisticName.format(getCurrentFolderId())));
        boolean isValidFolder = folderStatisticName.isStatisticsEnabled();
        // Same MessageList_View event as onCreate, but without the thread parameter or the
        // no-profile check.
        if (!((Object) this instanceof DetachedAnalyticsContext) && !isValidFolder) {
            AnalyticsTracker.from(this).trackEvent("MessageList_View", params);
        }
    }

    @Override
    protected void handleLaunchIntent() throws AccessibilityException {
        // A meta-thread launch sets the mode before selecting the folder, then refreshes the bar.
        // The intent is then replaced with a plain one for this activity, so a later read of
        // getIntent no longer carries the meta-thread action.
        if (isOpenMetaThreadAction(getIntent())) {
            long folderId = getIntent().getLongExtra(EXTRA_META_THREAD_FOLDER, 0);
            actionBarConfiguration = ActionBarConfiguration.META_THREADS;
            selectFolder(folderId);
            actionBarConfiguration.configureActionBar(this);
            setIntent(new Intent(this, SlideStackActivity.class));
        } else {
            super.handleLaunchIntent();
        }
    }

    private boolean isOpenMetaThreadAction(@NonNull Intent intent) {
        // An intent with no action gives false, because equals(null) is false.
        return getString(R.string.action_open_meta_thread_folder).equals(intent.getAction());
    }

    @Override
    public void onFolderClicked(Long id) {
        // Picking a folder closes the drawer and always leaves meta-thread mode before switching.
        if (isDrawerOpen()) {
            closeDrawer();
        }
        resetActionBarConfiguration();
        selectFolder(id);
    }

    private void selectFolder(long id) {
        // The new id is stored before onCurrentFolderChanged runs, so handlers already see the new
        // folder.
        getDataManager().setCurrentFolderId(id);
        onCurrentFolderChanged();
    }

    @Override
    protected void onCurrentFolderChanged() {
        super.onCurrentFolderChanged();
        // The action bar is forced visible after every folder change.
        getActionBarAnimator().setVisible(true, false);
    }

    MailsFragment findMailsFragment() {
        // Cast of whatever is registered under the mails tag, which is null until setupFragments
        // has added it.
        return (MailsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DRAWER_MAILS);
    }

    @Nullable
    private FoldersFragment findFoldersFragment() {
        return (FoldersFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DRAWER_FOLDERS);
    }

    @Override
    public void switchAccount(MailboxProfile account) {
        // SwitchAccountEvent also moves to the inbox once access succeeds; the bar is refreshed
        // here straight away.
        performAccessEvent(new SwitchAccountEvent(this, account));
        onCurrentFolderChanged();
    }

    @Override
    public void onFolderKeyChanged(String folderKey) {
        super.onFolderKeyChanged(folderKey);
        // After a folder key change the bar is shown again, with the mail-view flag depending on
        // whether a mail is open.
        getActionBarAnimator().setVisible(true, hasMailView());
    }

    @Override
    public void refreshMailViewMenu() {
        FloatingMenuFragment fragment = getFloatingMenuFragment();
        if (fragment != null) {
            fragment.updateMenu();
        }
    }

    @Override
    public ActionBarAnimator getActionBarAnimator() {
        if (actionBar == null) {
            // The first animator uses the normal toolbar layout; action mode swaps it out.
            actionBar = createActionBar(false);
        }
        return actionBar;
    }

    private ActionBarAnimator createActionBar(boolean useActionMode) {
        // In action mode the animator drives the library's action-mode bar; otherwise it drives
        // the regular toolbar layout.
        int toolbarId = useActionMode ? ru.pelraro.libverify.R.id.action_mode_bar : R.id.toolbar_layout;
        return ActionBarAnimatorFactory.create(findViewById(android.support.design.R.id.container),
                findViewById(toolbarId), BaseSettingsActivity.isAnimationEnabled(this));
    }

    @Override
    public ActionBarAnimator.VisibilityListener getActionBarVisibilityListener() {
        if (actionBarStateListener == null) {
            // One listener instance is reused for all callers.
            actionBarStateListener = new ActionBarStateListener();
        }
        return actionBarStateListener;
    }

    public void setNavigationIcon(Drawable icon) {
        // Delegates to the mode, so in META_THREADS the passed icon is replaced by the up arrow.
        actionBarConfiguration.setNavigationIcon(this, icon);
    }

    @Override
    public void onMailViewStateChanged(boolean value) {
        super.onMailViewStateChanged(value);
        // A true value means the mail view is shown, so the list is hidden; false brings the list
        // back.
        setMailsListVisible(!value);
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null && value) {
            fragment.onMailViewShown();
        }
        FloatingMenuFragment manageMailsFragment = getFloatingMenuFragment();
        if (manageMailsFragment != null) {
            if (value) {
                // The floating menu collapses whenever a mail opens.
                manageMailsFragment.collapse();
            }
            HeaderInfo headerInfo = getCurrentHeaderInfo();
            // Reply is disabled for mails in the Outbox and enabled otherwise, including when no
            // header is current.
            manageMailsFragment.setReplyEnabled(!(headerInfo != null && MailBoxFolder.isOutbox(headerInfo.getFolderId())));
        }
        if (value) {
            getActionBarAnimator().setVisible(true, hasMailView());
        }
        // The landscape toolbar is compact while only the list is visible and full-width while a
        // mail is shown.
        getTabletLandscapeToolbar().setCompact(!value);
        getSupportActionBar().invalidateOptionsMenu();
    }

    public CustomTabletLandscapeToolbar getTabletLandscapeToolbar() {
        // The same toolbar view is also cast to CustomToolbar in setupToolbar, so the layout's
        // toolbar must be of a type that satisfies both casts.
        return (CustomTabletLandscapeToolbar) findViewById(R.id.toolbar);
    }

    private boolean hasMailView() {
        return getMailViewFragment() != null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onMailItemSelectionChanged(int selectedItems, int totalItems, @NonNull OnMailItemSelectedListener.SelectionChangedReason selectionReason, boolean isActionModeOn) {
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onPageLoaded(boolean pageLoaded) {
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onActionModeStarted() {
        findMailsFragment().onMailViewActionModeStarted();
        // INVISIBLE rather than GONE keeps the toolbar's space, and the new animator moves the
        // action-mode bar, so later setVisible calls affect the bar the user actually sees.
        findViewById(R.id.toolbar_layout).setVisibility(View.INVISIBLE);
        actionBar = createActionBar(true);
        FloatingMenuFragment manageMailsFragment = getFloatingMenuFragment();
        if (manageMailsFragment != null) {
            manageMailsFragment.updateMenu();
        }
        getMailViewFragment().onActionModeChanged();
    }

    @Override
    public void onActionModeFinished() {
        // Reverses onActionModeStarted: the toolbar comes back and the animator is rebuilt on it.
        findViewById(R.id.toolbar_layout).setVisibility(View.VISIBLE);
        actionBar = createActionBar(false);
        FloatingMenuFragment manageMailsFragment = getFloatingMenuFragment();
        if (manageMailsFragment != null) {
            manageMailsFragment.updateMenu();
        }
        getMailViewFragment().onActionModeChanged();
    }

    public class ActionBarStateListener extends ActionBarAnimator.BaseVisibilityListener {
        @Override
        public void onVisibilityChanged(boolean isShown) {
            // Re-applies the visibility through whichever animator is current; the mail-view flag
            // is set only when the bar is shown and a mail is open.
            getActionBarAnimator().setVisible(isShown, isShown && hasMailView());
        }
    }

    @Override
    public View getContentView() {
        // Returns the pane the user is looking at: the mail view container, the list fragment's
        // view, or null before the list fragment exists.
        if (isMailViewVisible()) {
            return getMailViewContainer();
        } else {
            MailsFragment fragment = findMailsFragment();
            return fragment == null ? null : fragment.getView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.compose) {
            startActivity(new Intent(this, NewMailActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A mail waiting in the Outbox opens in the compose screen, to be edited and sent.
     */
    @Override
    public void onHeaderClick(HeaderInfo header) {
        if (header != null && MailBoxFolder.isOutbox(header.getFolderId())) {
            Bundle args = new Bundle();
            args.putString("account", header.getAccountName());
            // The message id of an Outbox header must be numeric, since Long.parseLong throws for
            // anything else; it is passed as the id of the saved send parameters.
            args.putLong("send_mail_persist_params_id", Long.parseLong(header.getMailMessageId()));
            startActivity(new Intent(this, NewMailActivity.class).putExtras(args));
        } else {
            super.onHeaderClick(header);
        }
    }

    @Override
    public void onReplyClick() {
        // Reply, reply-all and forward do nothing when no mail view fragment is present.
        if (getMailViewFragment() != null) {
            getMailViewFragment().reply();
        }
    }

    @Override
    public void onLogout(MailboxProfile profile) {
        // On logout the splash screen is started with the profile's login and this activity
        // finishes.
        SplashScreenActivity.start(this, profile.getLogin());
        finish();
    }

    @Override
    public void onReplyAllClick() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().replyAll();
        }
    }

    @Override
    public void onForwardClick() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().forward();
        }
    }

    public void openDrawer() {
        if (!isDrawerOpen()) {
            // The same edge, Gravity.LEFT, is used by openDrawer, closeDrawer and isDrawerOpen; they
            // must stay in sync.
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void closeDrawer() {
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public boolean isDrawerOpen() {
        // Drawer state comes from the left-edge drawer only.
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Registered after resume completes and removed in onStop.
        registerDrawerListener();
    }

    public void stopDrawerListening() {
        unregisterDrawerListener();
    }

    private class DrawerListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerOpened(View drawerView) {
            // The folders fragment is looked up and used directly, so it is expected to exist
            // whenever the drawer opens.
            FoldersFragment foldersFragment = (FoldersFragment) findFragment(FRAGMENT_TAG_DRAWER_FOLDERS);
            foldersFragment.trackFoldersView();
            MailsAbstractFragment mailsFragment = getMailsFragment();
            if (mailsFragment != null) {
                mailsFragment.onDrawerOpened();
            }
            getActionBarAnimator().setVisible(true, hasMailView());
            // Meta tracking started here is stopped in onDrawerClosed, and refreshFoldersIfOpen
            // restarts it after an account change.
            foldersFragment.startMetaTracking();
            accountDataProvider.onMenuOpened();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            FoldersFragment foldersFragment = (FoldersFragment) findFragment(FRAGMENT_TAG_DRAWER_FOLDERS);
            // Banners are refreshed each time the drawer closes.
            foldersFragment.refreshBanners();
            foldersFragment.stopMetaTracking();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // Do nothing
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Do nothing
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling order: an open drawer closes first, then the list fragment may consume the
        // press, then the current mode decides, and only then the default back runs.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            MailsAbstractFragment fragment = (MailsAbstractFragment) findFragment(FRAGMENT_TAG_DRAWER_MAILS);
            if (fragment != null && fragment.onBackPressed()) { // If fragment has
                // processed
                // back press - skip
                return;
            }
            if (!actionBarConfiguration.onBackPressed(this)) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key acts like the toolbar home button, so it toggles the drawer or
        // returns to the inbox in meta-thread mode.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            onToolbarHomeClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isMailViewOpened() {
        return getMailViewFragment() != null;
    }

    @Override
    protected void openHeader(HeaderInfo headerInfo) {
        super.openHeader(headerInfo);
        // Opening a mail also marks its header as selected in the list.
        findMailsFragment().setSelectedHeader(headerInfo);
    }

    @Override
    public void onToolbarHomeClick() {
        // The mode gets the first chance; STANDARD never consumes, so only META_THREADS skips the
        // drawer toggle.
        if (!actionBarConfiguration.onHomePressed(this)) {
            handleHomeAction();
        }
    }

    @Override
    public boolean isMailViewShown() {
        return isMailViewVisible();
    }

    @Override
    public int getToolbarHeight() {
        // Uses the toolbar's minimum-height dimension, not its measured height.
        return getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
    }

    private void handleHomeAction() {
        if (canOpenDrawer()) {
            // The drawer is unlocked before toggling, so the drawer state is reset each time home
            // is used.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if (isDrawerOpen()) {
                closeDrawer();
            } else {
                openDrawer();
                // Opening from home also tracks MenuOpen_Action and refreshes the promo shield and
                // menu highlight; the listener's onDrawerOpened calls onMenuOpened again when the
                // drawer finishes opening.
                openDrawerAndRefresh();
            }
        }
    }

    private void openDrawerAndRefresh() {
        trackMenuOpen();
        accountDataProvider.onMenuOpened();
        updateDrawerContent();
    }

    @Analytics
    private void trackMenuOpen() {
        Map<String, String> params = new LinkedHashMap<>();
        // The highlighted flag is sent as the string "true" or "false".
        params.put("highlighted", String.valueOf(isMenuButtonHighlighted()));
        if (!((Object) this instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(this).trackEvent("MenuOpen_Action", params);
        }
    }

    @Keep
    private String isMenuButtonHighlighted() {
        // Converts the provider's highlight flag to "true" or "false" for the analytics parameter.
        return Boolean.toString(accountDataProvider.isMenuHighlighted());
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        // Cancelling sign-in for a folder other than the inbox falls back to the inbox. Cancelling
        // for the inbox moves to the next profile, or finishes when there is none. The base class
        // is notified in every case.
        if (folder.getId() != 0L) {
            getDataManager().setCurrentFolderId(0L);
        } else {
            handleFolderLoginCancel();
        }
        super.onFolderLoginCancelled(folder);
    }

    private void handleFolderLoginCancel() {
        // Assumes the data manager is a CommonDataManager; any other type throws
        // ClassCastException here.
        MailboxProfile profile = ((CommonDataManager) getDataManager()).getNextProfile();
        // With no other profile to switch to, the activity closes.
        if (profile != null) {
            getDataManager().setActiveProfile(profile);
        } else {
            finish();
        }
    }

    /**
     * Account switch that also resets the folder to the inbox, both after access succeeds and
     * after the sign-in button is pressed.
     */
    private static class SwitchAccountEvent extends SetAccountEvent<SlideStackActivity> {
        /**
         * Fixed serial id, since access events are serialised.
         */
        private static final long serialVersionUID = -4559533904620414283L;

        public SwitchAccountEvent(SlideStackActivity fragment, MailboxProfile newProfile) {
            super(fragment, newProfile);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            super.access(accessHandler);
            getDataManager().setCurrentFolderId(0L);
        }

        @Override
        public void onSignInButtonClick() {
            super.onSignInButtonClick();
            getDataManager().setCurrentFolderId(0L);
        }
    }

    @Override
    public void setToolbarTag(String tag) {
        View toolbarInSlideStack = findViewById(R.id.toolbar);
        // The tag is set only when the toolbar view exists.
        if (toolbarInSlideStack != null) {
            toolbarInSlideStack.setTag(tag);
        }
    }

    @Override
    public void onActiveAccountChanged(@NonNull MailboxProfile profile) {
        // A new active account always leaves meta-thread mode; the open drawer restarts meta
        // tracking for the new account.
        resetActionBarConfiguration();
        refreshFoldersIfOpen();
    }

    private void refreshFoldersIfOpen() {
        // When the drawer is closed, nothing is restarted here; tracking starts again the next
        // time onDrawerOpened runs.
        if (isDrawerOpen()) {
            ((FoldersFragment) findFragment(FRAGMENT_TAG_DRAWER_FOLDERS)).startMetaTracking();
        }
    }

    @Override
    public void onAccountUpdated(@NonNull MailboxProfile profile) {
        resetActionBarConfiguration();
    }

    private void resetActionBarConfiguration() {
        // Sets STANDARD and asks the list fragment to redraw its bar.
        actionBarConfiguration = ActionBarConfiguration.STANDARD;
        actionBarConfiguration.configureActionBar(this);
    }

    @Override
    public void onFolderReset() {
        resetActionBarConfiguration();
    }

    @Override
    public void onConfigChanged(Configuration newConfiguration) {
        // The first configuration result runs the privacy checks and updates drawer content, then
        // detaches, so each attachment handles a single result.
        showPrivacyEvents();
        updateDrawerContent();
        detachConfigurationObserver();
    }

    private void updateDrawerContent() {
        FoldersFragment foldersFragment = findFoldersFragment();
        if (foldersFragment != null) {
            // The promo shield is updated only if the folders fragment exists, but the toolbar
            // highlight is always refreshed.
            foldersFragment.setPromoShieldVisible(accountDataProvider.isPromoShieldVisible());
        }
        toolbar.setMenuHighlighted(accountDataProvider.isMenuHighlighted());
    }

    @Override
    public void onConfigurationLoadFailed() {
        // A failed load still runs the privacy checks but skips the drawer update.
        showPrivacyEvents();
        detachConfigurationObserver();
    }

    private void showPrivacyEvents() {
        // Skipped while finishing, so no dialogs are added to a closing activity.
        if (!isFinishing()) {
            performAccessEvent(new PrivacyAgreementEvent(getAccessFragment()));
            performAccessEvent(new DetectOutdatedSendingMailsEvent(getAccessFragment()));
        }
    }

    private void detachConfigurationObserver() {
        if (configurationObserver != null) {
            configurationObserver.onDetach();
            configurationObserver = null;
        }
    }

    /**
     * When the agreement feature is on, either prompts about a changed agreement or reconciles
     * per-profile newsletter and agreement state.
     */
    private static class PrivacyAgreementEvent extends FragmentAccessEvent<AccessFragment, CallHandler> {

        private static final long serialVersionUID = -52246621814243799L;

        PrivacyAgreementEvent(AccessFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            LocatorService locatorService = Locator.from(getAppContextOrThrow()).locate(LocatorService.class);
            final CommonDataManager dataManager = getDataManagerOrThrow();
            // Nothing is done when the agreement feature is disabled, but the event still
            // completes.
            if (locatorService.isAgreementEnabled()) {
                if (locatorService.isAgreementChanged()) {
                    dataManager.onAgreementChanged();

                    // The tag check keeps the dialog from being added twice, and
                    // commitAllowingStateLoss lets the commit go through even after state has been
                    // saved. The prompt view is tracked only when the dialog is actually added.
                    if (getOwnerOrThrow().getFragmentManager().findFragmentByTag("privacy_agreement_changed") == null) {
                        getOwnerOrThrow().getFragmentManager().beginTransaction()
                                .add(PrivacyAgreementChangedDialog.newInstance(), "privacy_agreement_changed")
                                .commitAllowingStateLoss();
                        trackAgreementPromptView(getAppContextOrThrow());
                    }
                } else {
                    // Each profile is handled independently: unsupported profiles are only logged,
                    // and the others save their newsletter state once.
                    for (final MailboxProfile profile : dataManager.getMailboxProfiles()) {
                        final String login = profile.getLogin();
                        if (!dataManager.isNewslettersSupported(profile)) {
                            LOG.w("Profile with login = " + login + " is invalid or not supported receive newsletters feature");
                        } else if (!dataManager.isNewslettersStateSaved(login)) {
                            dataManager.saveNewslettersState(accessHandler, login, dataManager.getNewslettersState(login),
                                    new DataManager.Callback<DataManager.ConsentCallback>() {
                                @Override
                                public void handle(DataManager.CallbackInvoker<DataManager.ConsentCallback> invoker) {
                                    invoker.invoke(new DataManager.ConsentCallback() {
                                        @Override
                                        public void onSuccess() {
                                            // The saved flag is set only on success, so after a
                                            // failure the state is sent again the next time this
                                            // event runs.
                                            dataManager.setNewslettersStateSaved(login, true);
                                        }

                                        @Override
                                        public void onError() {
                                            // Do nothing
                                        }
                                    });
                                }
                            });
                        }
                        // Profiles that require the agreement but have not accepted it are marked
                        // accepted here without a prompt.
                        if (dataManager.isAgreementRequired(profile) && !dataManager.isAgreementAccepted(login)) {
                            dataManager.setAgreementAccepted(new MailboxContextFactory(profile), true);
                        }
                    }
                }
            }
            // Reached on every path that does not throw, including when the feature is disabled.
            onEventComplete();
        }

        @Analytics
        private void trackAgreementPromptView(Context context) {
            LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
            // Tracking is skipped for detached analytics contexts.
            if (!(context instanceof DetachedAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("LicenseAgreementPrompt_View", parameters);
            }
        }

        @NonNull
        @Override
        protected CallHandler getCallHandler(@NonNull AccessFragment fragment) {
            // Each access gets its own CallHandler.
            return new CallHandler();
        }
    }

    @Override
    public TutorialController getTutorialController() {
        return tutorialDelegate;
    }

    @Override
    public TutorialViewDelegate getTutorialViewDelegate() {
        return tutorialDelegate;
    }

    @Override
    public SnackbarUpdater getSnackbarUpdater() {
        return snackbarUpdater;
    }

    /**
     * Formats the current profile's threads setting for the MessageList_View event and remembers
     * whether a profile was found.
     */
    static class ThreadTitleProvider implements AnalyticsFormatter<String> {

        private final Context context;
        private boolean noProfile;

        ThreadTitleProvider(Context context) {
            // Keeps the application context, so the provider holds no activity.
            this.context = context.getApplicationContext();
        }

        @Override
        public String format(String dummy) {
            CommonDataManager commonDataManager = CommonDataManager.from(context);
            MailboxProfile mailbox;
            boolean noProfile = true;
            if (commonDataManager != null) {
                ContentDataManager contentDataManager = commonDataManager.getContentDataManager();
                if (contentDataManager != null) {
                    mailbox = contentDataManager.getProfile();
                    noProfile = mailbox == null;
                } else {
                    mailbox = null;
                }
            } else {
                mailbox = null;
            }
            this.noProfile = noProfile;
            return noProfile ? "" : String.valueOf(ThreadPreferenceActivity.isThreadsEnabled(context, mailbox));
        }

        /**
         * Reflects only the most recent format call, and is false before any call.
         */
        public boolean hasNoProfile() {
            return noProfile;
        }
    }

    /**
     * Initializes the analytics trackers for the activity on the IPC executor.
     */
    private static class AnalyticsCommand extends BaseCommand {

        /**
         * Weak reference, so a pending command does not keep the activity alive; if it has been
         * collected, initialisation is skipped.
         */
        private WeakReference<Activity> activityRef;

        public AnalyticsCommand(Activity activity) {
            super(null);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        @NonNull
        protected CodeExecutor selectCodeExecutor(CommandParams params) {
            // Runs on the executor registered as "IPC" in the command parameters.
            return params.getExecutor("IPC");
        }

        @Override
        protected Object onExecute(CommandParams params) {
            return initAnalytics(params);
        }

        protected Void initAnalytics(CommandParams params) {
            Activity activity = activityRef.get();
            if (activity != null) {
                AnalyticsInitializer.initTrackers(activity);
            }
            return null;
        }
    }

    /**
     * Observes the outdated sending mails on the main thread and, when there are any, shows a
     * confirmation dialog with their count.
     */
    private static class DetectOutdatedSendingMailsEvent extends FragmentAccessEvent<AccessFragment, CallHandler> {

        private static final long serialVersionUID = -5522404488829486892L;

        DetectOutdatedSendingMailsEvent(AccessFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            getDataManagerOrThrow().getOutdatedSendingMails().observe(MailboxCommandHost.mainThread(),
                    new ResultCallback<List<SendMessagePersistParamsImpl>>() {
                @Override
                public void onDone(List<SendMessagePersistParamsImpl> result) {
                    showOutdatedMailsDialog(result);
                }

                public void showOutdatedMailsDialog(List<SendMessagePersistParamsImpl> result) {
                    // An empty list shows nothing; a dialog is added only while the owner fragment
                    // exists and none is already shown under the same tag.
                    if (!result.isEmpty()) {
                        Fragment owner = getOwner();
                        if (owner != null && owner.getFragmentManager().findFragmentByTag("outdated_mails_dialog") == null) {
                            owner.getFragmentManager().beginTransaction()
                                    .add(OutdatedMailDialog.newInstance(result.size()), "outdated_mails_dialog")
                                    .commitAllowingStateLoss();
                            trackOutdatedDialogView(owner.getContext());
                        }
                    }
                }
            });
            // Completes right after the observer is registered, before the result arrives; the
            // dialog is shown later from onDone.
            onEventComplete();
        }

        @NonNull
        @Override
        protected CallHandler getCallHandler(@NonNull AccessFragment fragment) {
            return new CallHandler();
        }

        @Analytics
        private void trackOutdatedDialogView(Context context) {
            LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
            if (!(context instanceof DetachedAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("OutdateSendingConfirmation_View", parameters);
            }
        }
    }

    @Override
    public boolean showMessage(CloudMessageBuilder sendParams) {
        // The list fragment decides whether the cloud message was shown; without it, the message
        // goes to the snackbar and true is returned.
        if (mailsFragment != null) {
            return mailsFragment.showCloudMessage(sendParams);
        } else {
            snackbarUpdater.show(sendParams);
        }
        return true;
    }

    public static boolean hasTwoPanes(Resources resources) {
        // Reads a resource boolean, so the answer follows the resource qualifiers of the current
        // device configuration.
        return resources.getBoolean(R.bool.has_two_panes);
    }
}
