/*
 * Shows every mailbox account with its avatar, first name and last name, and lets the user change
 * them. An avatar change runs in stages: a source dialog, then a permission-checked photo action,
 * then the camera, gallery or a sharing app, then a crop activity, and finally the upload with a
 * cancellable progress dialog. A name change goes through a dialog. The new name is written to the
 * local account store before the server call, and the previous value is written back if the server
 * reports an error. Each background step is an access event run through performAccess, and each
 * event reports back through a callback bound to the owning fragment. The fragment-level profile
 * and photo path fields carry state between these stages and across recreation.
 */
package ru.pelraro.ui.fragments.settings;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsFormatter;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.AccountUtils;
import ru.pelraro.data.cmd.server.ChangeAvatarCommand;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessRequest;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.CallHandler;
import ru.pelraro.logic.content.ChangeAvatarError;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.ProgressDetachable;
import ru.pelraro.logic.content.SnackbarUpdater;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.logic.share.NewMailParameters;
import ru.pelraro.logic.share.impl.ShareIntentParser;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.ChangeNameDialog;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;
import ru.pelraro.ui.fragments.mailbox.CloudActivity;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;
import ru.pelraro.ui.fragments.mailbox.WriteExternalStoragePermissionCheckEvent;
import ru.pelraro.ui.settings.ChooseAccountActivity;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.utils.resize.FileInputStreamWrapper;
import ru.pelraro.utils.resize.InputStreamWrapper;
import ru.pelraro.utils.resize.UriInputStreamWrapper;
import ru.pelraro.utils.safeutils.PackageQuery;
import ru.pelraro.widget.ProgressDialogWidget;

@LogConfig(logLevel = Level.D, logTag = "AccountAvatarAndNameFragment")
public class AccountAvatarAndNameFragment extends BaseMailFragment implements CloudActivity,
        FileAttachmentCallback {
    private static final Log LOG = Log.getLog(AccountAvatarAndNameFragment.class);
    /**
     * The profile whose avatar is being changed. It is set when a photo source is chosen and read
     * later by sendAvatar and getDomain, so it must be set before those run. It is saved in the
     * instance state.
     */
    private MailboxProfile profile;
    /**
     * Target path for a camera shot, set through setPhotoFilePath before the camera starts. It is
     * read back on a TAKE_PHOTO result and saved in the instance state, so it survives recreation
     * while the camera is open.
     */
    private String photoFilePath;
    private SnackbarUpdater snackbarUpdater;
    private AccountListAdapter profileAdapter;
    /**
     * At most one progress dialog is kept. A null value means none is showing.
     */
    protected LoadingDialog progressDialog;
    private AccountManagerWrapper authenticator;
    protected CommonDataManager dataManager;

    @Override
    public void setPhotoFilePath(String filePath) {
        this.photoFilePath = filePath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dataManager and authenticator are assigned before loadUserData, so the events and
        // helpers that run later can use them.
        dataManager = CommonDataManager.from(getContext());
        authenticator = Authenticator.getAccountManagerWrapper(getActivity().getApplicationContext());
        // User data is refreshed on every creation, including recreation after a state restore.
        loadUserData();
        // The restored values overwrite the fields only when a saved state exists. On a first
        // creation, profile and photoFilePath stay null until an avatar flow sets them.
        if (savedInstanceState != null) {
            profile = (MailboxProfile) savedInstanceState.getSerializable("state_profile");
            photoFilePath = savedInstanceState.getString("photo_file_path");
        }
    }

    @Analytics
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.account_avatar_name_fragment, container, false);
        ViewGroup coordinatorLayout = (ViewGroup) rootView.findViewById(R.id.coordinator_layout);
        snackbarUpdater = new SnackbarUpdater(coordinatorLayout, inflater, getContext());

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.name_and_avatar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        ListView lView = (ListView) rootView.findViewById(R.id.accounts_list);
        View changeAvatarView = ChooseAccountActivity.createFooterView(getActivity(),
                getString(R.string.change_avatar_label), 0);
        setupAccountList(lView, changeAvatarView);

        // When the fragment is detached, a DetachedAnalyticsContext stands in as the context, and
        // the instanceof check below then skips tracking. Events are therefore sent only while the
        // fragment is attached. The same pattern is repeated in every analytics method of this
        // class.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        // The view event carries an empty parameter map.
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_NameAvatar_View", params);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are needed by steps that finish after a result comes back, such as the
        // camera result and the avatar upload, so they are kept across process or configuration
        // recreation.
        outState.putSerializable("state_profile", profile);
        outState.putString("photo_file_path", photoFilePath);
    }

    private void setupAccountList(ListView listView, View changeAvatarView) {
        // The adapter receives the profile list once, at creation. Later updates only call
        // notifyDataSetChanged, so they rely on the adapter seeing changes to that same list.
        profileAdapter = new AccountListAdapter(getActivity(), dataManager.getMailboxProfiles());
        profileAdapter.setProfileActionListener(new AccountListAdapter.ProfileActionListener() {
            @Override
            public void onChangeAvatar(MailboxProfile mailboxProfile) {
                changeAvatar(mailboxProfile);
            }

            @Override
            public void onChangeFirstName(MailboxProfile mailboxProfile, String firstName) {
                showChangeNameDialog(R.string.first_name_title, mailboxProfile, firstName, RequestCode.INPUT_FIRST_NAME,
                        new NameValidator(getActivity()));
            }

            @Override
            public void onChangeLastName(MailboxProfile mailboxProfile, String lastName) {
                showChangeNameDialog(R.string.last_name_title, mailboxProfile, lastName, RequestCode.INPUT_LAST_NAME,
                        new SurnameValidator(getActivity()));
            }
        });
        // The footer is added before setAdapter, because older platform versions reject
        // addFooterView once an adapter has been set.
        listView.addFooterView(changeAvatarView);
        listView.setAdapter(profileAdapter);
    }

    @Override
    public boolean showMessage(CloudMessageBuilder event) {
        snackbarUpdater.show(event);
        return true;
    }

    private void showChangeNameDialog(int title, MailboxProfile mailboxProfile, String oldName,
                                      RequestCode requestCode, UserDataValidator validator) {
        // A null old name is passed to the dialog as an empty string. The login lets the dialog's
        // result name the account again, through the "arg_login" extra read in handleNameInput.
        ChangeNameDialog nameDialog = ChangeNameDialog
                .newInstance(title, mailboxProfile.getLogin(), oldName == null ? "" : oldName, validator);
        // The dialog reports back to onActivityResult with the given request code:
        // INPUT_FIRST_NAME or INPUT_LAST_NAME.
        nameDialog.setTarget(this, requestCode);
        nameDialog.show(getFragmentManager(), "tag_change_name_dialog");
    }

    /**
     * Callbacks can arrive after the fragment has been detached. The isAdded guard keeps the
     * adapter from being notified in that case.
     */
    private void refreshAccountList() {
        if (isAdded()) {
            profileAdapter.notifyDataSetChanged();
        }
    }

    public static boolean isCameraAvailable(final Context context) {
        // The query result is cast to Boolean. The withDefault(false) call supplies false when the
        // feature query yields no value.
        return (Boolean) PackageQuery.from(context)
                .hasSystemFeature(PackageManager.FEATURE_CAMERA)
                .withDefault(false)
                .getResult();
    }

    public static boolean isFrontCameraAvailable(final Context context) {
        return (Boolean) PackageQuery.from(context)
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
                .withDefault(false)
                .getResult();
    }

    private void changeAvatar(MailboxProfile mailboxProfile) {
        LOG.d("changeAvatar" + mailboxProfile);

        // The list of offered actions depends on which cameras the device reports. The chosen
        // action and the profile come back in the result extras "extra_item_click_action" and
        // "EXTRA_PROFILE".
        ChoosePhotoDialog dlg = ChoosePhotoDialog.newInstance(R.string.mapp_choose_photo,
                mailboxProfile, ChoosePhotoActions.getActions(isCameraAvailable(getActivity()), isFrontCameraAvailable(getActivity())));
        dlg.setTargetFragment(this, RequestCode.SELECT_AVATAR_SOURCE.id());
        // commitAllowingStateLoss lets the dialog be added even after the state has been saved. In
        // that case the dialog can be lost on recreation instead of the commit throwing.
        getFragmentManager().beginTransaction().add(dlg, "TAG_SELECT_AVATAR_COURCE").commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        LOG.d("onActivityResult requestCode=" + requestCode + " resultCode= " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on, so a cancelled camera, picker or dialog leaves
        // everything unchanged. The avatar path runs SELECT_AVATAR_SOURCE, then TAKE_PHOTO,
        // FILE_FROM_GALLERY_BROWSER or FILE_FROM_ANOTHER_APP, then CROP_AVATAR, and finally the
        // upload.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_AVATAR_SOURCE:
                    ChoosePhotoActions action = (ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action");
                    onAvatarSourceSelected(action, (MailboxProfile) data.getSerializableExtra("EXTRA_PROFILE"));
                    break;
                case TAKE_PHOTO:
                    attachFilePath(photoFilePath);
                    break;
                case FILE_FROM_GALLERY_BROWSER:
                    handleSelectedFiles((HashSet<String>) data.getSerializableExtra("EXT_FILE_SET"));
                    break;
                case FILE_FROM_ANOTHER_APP:
                    // This fragment is passed as the callback, so each attachment found in the
                    // share result starts its own crop.
                    collectShareAttachments(data, getActivity(), this);
                    break;
                case CROP_AVATAR:
                    handleCroppedAvatar(data.getStringExtra("extra_file_path"));
                    break;
                case INPUT_FIRST_NAME:
                case INPUT_LAST_NAME:
                    handleNameInput(requestCode, data);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleSelectedFiles(HashSet<String> files) {
        // Both a null set and an empty set are ignored. Otherwise only one file is used: the first
        // one the HashSet iterator returns, whose order is not defined.
        if (files == null || files.size() <= 0) {
            return;
        }
        attachFilePath(files.iterator().next());
    }

    private void handleCroppedAvatar(String filePath) {
        // A cropped file is uploaded only when the crop activity returns a non-empty path. A
        // missing path is shown as an avatar failure.
        if (!TextUtils.isEmpty(filePath)) {
            sendAvatar(filePath);
        } else {
            ErrorReporter.from(getContext()).error()
                    .withMessage(getString(R.string.avatar_operation_fail)).show();
        }
    }

    private void handleNameInput(RequestCode requestCode, Intent data) {
        String changeLogin;
        String newName;
        final String oldName;
        changeLogin = data.getStringExtra("arg_login");
        newName = data.getStringExtra("arg_name");
        oldName = data.getStringExtra("arg_prev_name");
        // The network check comes before any local write. With no network, nothing is stored and
        // no request is sent.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ErrorReporter.from(getContext()).error()
                    .withMessage(getString(R.string.changing_name_operation_fail)).show();
            return;
        }
        switch (requestCode) {
            case INPUT_FIRST_NAME: {
                // The new value is written to the account store before the server call. For this
                // reason saveFirstName and saveLastName read the other name back from the store,
                // and onNameChangeError writes the previous values back if the call fails.
                storeAccountValue(changeLogin, "account_key_first_name", newName);
                saveFirstName(changeLogin, newName, oldName);
                break;
            }
            case INPUT_LAST_NAME: {
                storeAccountValue(changeLogin, "account_key_last_name", newName);
                saveLastName(changeLogin, newName, oldName);
                break;
            }
            default:
                break;
        }
        // The list is redrawn at once, so it shows the locally stored name while the server
        // request is still running.
        refreshAccountList();
    }

    /**
     * The intent is parsed into new-mail parameters, and the attachments are passed to the
     * callback. A local file path wins over a URI. An entry that has neither is skipped. A null
     * parse result leaves the list empty, so the callback is never called.
     */
    public static void collectShareAttachments(Intent data, Context context, FileAttachmentCallback callback) {
        List<MailAttacheEntry> attaches = new ArrayList<MailAttacheEntry>();
        NewMailParameters newMailParameters = ShareIntentParser.from(context).parse(data);
        if (newMailParameters != null) {
            attaches.addAll(newMailParameters.getAttachments());
        }
        for (MailAttacheEntry attach : attaches) {
            if (!TextUtils.isEmpty(attach.getFilePath())) {
                callback.attachFilePath(attach.getFilePath());
            } else if (!TextUtils.isEmpty(attach.getUri())) {
                callback.attachUriStream(attach.getUri(), attach.getFileSizeInBytes());
            }
        }
    }

    @Override
    public void attachFilePath(String filePath) {
        // Both attach methods wrap the source in an InputStreamWrapper and start the same crop
        // path.
        startCropAvatar(new FileInputStreamWrapper(filePath));
    }

    @Override
    public void attachUriStream(String uri, long fileSize) {
        startCropAvatar(new UriInputStreamWrapper(uri, fileSize));
    }

    private void startCropAvatar(InputStreamWrapper wrapper) {
        // The event prepares the crop state and launches CropAvatarActivity. Its result arrives as
        // CROP_AVATAR.
        performAccess(new CropAvatarEvent(this, wrapper));
    }

    void sendAvatar(String fileName) {
        LOG.d("sendAvatar");
        // With no network, the upload is not started and the cropped file is left unused.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ErrorReporter.from(getContext()).error()
                    .withMessage(getString(R.string.send_avatar_restore_inet)).show();
            return;
        }
        // The login comes from the profile chosen in onAvatarSourceSelected. sendAvatar therefore
        // assumes that profile was set or restored before the crop result arrives.
        performAccess(new ChangeAvatarEvent(this, profile.getLogin(), fileName));
    }

    private void saveFirstName(String login, String newFirstName, String oldName) {
        // the stored last name is sent unchanged
        String newLastName = loadAccountValue(login, "account_key_last_name");
        String oldLastName = newLastName;
        // The old and new last names passed here are the same value. This keeps NameChangeTracker
        // from reporting a last-name change, and it makes the rollback in onNameChangeError write
        // the stored last name back unchanged.
        submitAccountInfo(login, newFirstName, oldName, newLastName, oldLastName);
    }

    /**
     * Runs after a last-name edit, mirroring saveFirstName with the stored first name.
     */
    private void saveLastName(String login, String newLastName, String oldName) {
        // the stored first name is sent unchanged
        String newFirstName = loadAccountValue(login, "account_key_first_name");
        String oldFirstName = newFirstName;
        submitAccountInfo(login, newFirstName, oldFirstName, newLastName, oldName);
    }

    /**
     * The previous names travel with the request inside AccountInfo. They drive both the analytics
     * comparison on success and the local rollback on error.
     */
    private void submitAccountInfo(String login, String newFirstName, String oldFirstName,
                                   String newLastName, String oldLastName) {
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setLogin(login);
        accountInfo.setFirstName(newFirstName);
        accountInfo.setLastName(newLastName);
        accountInfo.setPrevFirstName(oldFirstName);
        accountInfo.setPrevLastName(oldLastName);
        performAccess(new ChangeNameEvent(this, accountInfo));
    }

    @Analytics
    private void trackNameChange(AccountInfo accountInfo) {
        refreshAccountList();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();

        NameChangeTracker formatter = new NameChangeTracker();
        // format must run before isUnchanged is read, because format sets that flag.
        params.put("Action", String.valueOf(formatter.format(accountInfo)));
        boolean unchanged = formatter.isUnchanged();
        if (!(context instanceof DetachedAnalyticsContext) && !unchanged) {
            AnalyticsTracker.from(context).trackEvent("Settings_NameAvatar_Action", params);
        }
    }

    /**
     * Holds the result of the last format call as state. Each instance here is used for a single
     * account change.
     */
    static class NameChangeTracker implements AnalyticsFormatter<AccountInfo> {
        private boolean unchanged;

        @Override
        public String format(AccountInfo accountInfo) {
            // format must run before isUnchanged, because the flag only reflects the most
            // recent call.
            unchanged = false;
            // The first name is checked before the last name, so when both differ only
            // "FirstNameChanged" is reported. For example, a first name "Ann" changed to "Anna"
            // yields "FirstNameChanged". If it is unchanged and the last name goes from "Lee" to
            // "Li", the result is "LastNameChanged". A null new name never counts as a change.
            if (accountInfo.getFirstName() != null && !accountInfo.getFirstName().equals(accountInfo.getPrevFirstName())) {
                return "FirstNameChanged";
            } else if (accountInfo.getLastName() != null && !accountInfo.getLastName().equals(accountInfo.getPrevLastName())) {
                return "LastNameChanged";
            }
            // When neither name changed, an empty action is returned and the unchanged flag is
            // set, which suppresses the tracking event.
            unchanged = true;
            return "";
        }

        public boolean isUnchanged() {
            return unchanged;
        }
    }

    @Analytics
    private void onNameChangeError(AccountInfo accountInfo, String error, String domain) {
        // Only the names that were sent as non-null are written back. For the name that was not
        // edited, the previous value equals the stored one, so writing it back leaves the store as
        // it was.
        if (accountInfo.getFirstName() != null) {
            storeAccountValue(accountInfo.getLogin(), "account_key_first_name", accountInfo.getPrevFirstName());
        }

        if (accountInfo.getLastName() != null) {
            storeAccountValue(accountInfo.getLogin(), "account_key_last_name", accountInfo.getPrevLastName());
        }

        // The user-facing error is shown only while the fragment is attached, but the rollback
        // above runs either way.
        if (isAdded()) {
            ErrorReporter.from(getContext()).error()
                    .withMessage(getString(R.string.network_error)).important().show();
        }

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        // String.valueOf turns a null error or domain into the text "null" instead of failing.
        params.put("Error", String.valueOf(error));
        params.put("Domain", String.valueOf(domain));

        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_NameAvatar_Error", params);
        }
    }

    private void storeAccountValue(String login, String key, String value) {
        // Account user data is keyed by the login plus the fixed account type string. Reads and
        // writes in this class go through these two helpers, so they always use the same Account
        // identity.
        authenticator.setUserData(new Account(login, "park.exchange.client.app"), key, value);
    }

    private String loadAccountValue(String login, String key) {
        return authenticator.getUserData(new Account(login, "park.exchange.client.app"), key);
    }

    private void onAvatarSourceSelected(ChoosePhotoActions action, MailboxProfile profile) {
        // The chosen profile is kept in the field, because later stages need the login after the
        // source, camera and crop round trips.
        this.profile = profile;
        performAccess(new AvatarSourceSelectedEvent(this, action));
    }

    /**
     * Depends on the profile field, so it must run only after a profile has been chosen or
     * restored.
     */
    @Keep
    private String getDomain() {
        return AccountUtils.extractDomain(profile.getLogin());
    }

    /**
     * The name-error path takes the domain from the AccountInfo login rather than from the profile
     * field, which the name flow never sets.
     */
    private String getDomainOf(AccountInfo accountInfo) {
        return AccountUtils.extractDomain(accountInfo.getLogin());
    }

    private void loadUserData() {
        performAccess(new RefreshUserDataEvent(this));
    }

    /**
     * Can be called any number of times. Clearing the field lets showProgress and updateProgress
     * see that no dialog is open.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Any dialog already open is dismissed first, so at most one progress dialog exists. The
     * dialog's button cancels the running upload through the given Cancellable.
     */
    private void showProgress(CharSequence title, final Cancellable cancellable) {
        if (progressDialog != null) {
            dismissProgress();
        }
        progressDialog = new ProgressDialogWidget(getActivity(), title.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancellable.cancel();
            }
        });
        progressDialog.show();
    }

    /**
     * Progress is ignored while no dialog is open. The long values are cast to int for the dialog.
     * For example, loaded 512 of total 2048 shows a bar one quarter full.
     */
    private void updateProgress(long progress, long total) {
        if (progressDialog != null) {
            progressDialog.setMax((int) total);
            progressDialog.setProgress((int) progress);
        }
    }

    @Analytics
    private void trackAvatarChanged() {
        dismissProgress();
        refreshAccountList();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", "AvatarChanged");

        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_NameAvatar_Action", params);
        }
    }

    @Analytics
    private void showAvatarError(ChangeAvatarError error) {
        // The message comes from the error's own string resource. The analytics "Error" value is
        // the enum constant's name.
        ErrorReporter.from(getContext()).error()
                .withMessage(getString(error.getResId())).show();

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Domain", String.valueOf(getDomain()));
        params.put("Error", String.valueOf(error.name()));

        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_NameAvatar_Error", params);
        }
    }

    @Analytics
    private void showAvatarFailure(String error) {
        ErrorReporter.from(getContext()).error()
                .withMessage(getString(R.string.avatar_operation_fail)).show();

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Domain", String.valueOf(getDomain()));
        params.put("Error", String.valueOf(error));

        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_NameAvatar_Error", params);
        }
    }

    @Analytics
    private void showAvatarTimeout(String error) {
        ErrorReporter.from(getContext()).error()
                .withMessage(getString(R.string.avatar_operation_timeout)).show();

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Domain", String.valueOf(getDomain()));
        params.put("Error", String.valueOf(error));

        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_NameAvatar_Error", params);
        }
    }

    /**
     * Refreshes the user data of each profile that grants USER_DATA access. Profiles that do not
     * grant it are skipped. Each completion redraws the list, so the list can be refreshed once
     * per accessible profile.
     */
    private static class RefreshUserDataEvent
            extends FragmentAccessEvent<AccountAvatarAndNameFragment, DataManager.UserDataCallback> {
        private static final long serialVersionUID = -3389445571407097832L;

        protected RefreshUserDataEvent(AccountAvatarAndNameFragment ownerFragment) {
            super(ownerFragment);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            for (MailboxProfile profile : dataManager.getMailboxProfiles()) {
                MailboxContextFactory factory = new MailboxContextFactory(profile);
                if (factory.isAccessible(AccessRequest.USER_DATA, getAppContextOrThrow())) {
                    dataManager.refreshUserData(factory, this);
                }
            }
        }

        @NonNull
        @Override
        protected DataManager.UserDataCallback getCallHandler(@NonNull final AccountAvatarAndNameFragment fragment) {
            return new DataManager.UserDataCallback() {
                @Override
                public void onCompleted() {
                    fragment.refreshAccountList();
                }
            };
        }
    }

    /**
     * Sends upload progress to whichever fragment instance it is currently attached to, through
     * getProgressTarget.
     */
    protected static class AvatarProgressHandler
            extends ProgressDetachable<AccountAvatarAndNameFragment, ChangeAvatarCommand.AvatarProgress> {
        private static final long serialVersionUID = -5891099423199282629L;

        public AvatarProgressHandler(AccountAvatarAndNameFragment accountAvatarAndNameFragment) {
            super(accountAvatarAndNameFragment);
        }

        @Override
        protected void onProgressUpdate(ChangeAvatarCommand.AvatarProgress progress) {
            getProgressTarget().updateProgress(progress.getLoaded(), progress.getTotal());
        }
    }

    /**
     * Uploads the cropped avatar file for a login. The progress handler is created with the event
     * and follows the event's attach and detach calls, so progress and results reach the current
     * fragment instance after recreation.
     */
    private static class ChangeAvatarEvent
            extends FragmentAccessEvent<AccountAvatarAndNameFragment, DataManager.ChangeAvatarCallback> {
        private static final long serialVersionUID = 4584502788038919899L;
        private final String mLogin;
        private final String mFilePath;
        private final AvatarProgressHandler mProgressHandler;

        protected ChangeAvatarEvent(AccountAvatarAndNameFragment fragment, String login, String filePath) {
            super(fragment);
            mProgressHandler = new AvatarProgressHandler(fragment);
            mLogin = login;
            mFilePath = filePath;
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            CommonDataManager commonDataManager = getDataManagerOrThrow();

            // The upload is started before the progress dialog is shown, because the dialog needs
            // the Cancellable returned here for its cancel button.
            Cancellable cancel = commonDataManager.changeAvatar(mLogin, accessHandler, this.mFilePath, this.mProgressHandler, this);

            AccountAvatarAndNameFragment accountAvatarAndNameFragment = getOwnerOrThrow();
            accountAvatarAndNameFragment.showProgress(accountAvatarAndNameFragment.getResources().getText(R.string.mailbox_sending_avatar), cancel);
        }

        @NonNull
        @Override
        protected DataManager.ChangeAvatarCallback getCallHandler(@NonNull final AccountAvatarAndNameFragment fragment) {
            return new DataManager.ChangeAvatarCallback() {

                @Override
                public void onTimeout(String error) {
                    // Each failure callback closes the progress dialog before reporting. On
                    // success, trackAvatarChanged closes it.
                    fragment.dismissProgress();
                    fragment.showAvatarTimeout(error);
                }

                @Override
                public void onError(ChangeAvatarError error) {
                    fragment.dismissProgress();
                    fragment.showAvatarError(error);
                }

                @Override
                public void onFailure(String error) {
                    fragment.dismissProgress();
                    fragment.showAvatarFailure(error);
                }

                @Override
                public void onSuccess() {
                    fragment.trackAvatarChanged();
                }
            };
        }

        @Override
        public void onAttach(AccountAvatarAndNameFragment accountAvatarAndNameFragment) {
            super.onAttach(accountAvatarAndNameFragment);
            // The progress handler is attached after the event itself, so both point at the same
            // fragment instance.
            this.mProgressHandler.onAttach(accountAvatarAndNameFragment);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            this.mProgressHandler.onDetach();
        }
    }

    /**
     * Prepares the data manager for a crop, launches CropAvatarActivity with the image source, and
     * completes at once. Its CallHandler carries no results.
     */
    private static class CropAvatarEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment, CallHandler> {
        private static final long serialVersionUID = 726511433465721411L;
        InputStreamWrapper streamWrapper;

        protected CropAvatarEvent(AccountAvatarAndNameFragment fragment, InputStreamWrapper streamWrapper) {
            super(fragment);
            this.streamWrapper = streamWrapper;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // The crop state is prepared before the activity is launched.
            getDataManagerOrThrow().prepareAvatarCrop();

            launchCropActivity(streamWrapper, getOwnerOrThrow());

            // The event finishes as soon as the activity is launched. The crop result is handled
            // by onActivityResult, not by this event.
            onEventComplete();
        }

        @NonNull
        @Override
        protected CallHandler getCallHandler(@NonNull AccountAvatarAndNameFragment fragment) {
            return new CallHandler();
        }

        private void launchCropActivity(InputStreamWrapper streamWrapper, AccountAvatarAndNameFragment accountAvatarAndNameFragment) {
            Intent intent = new Intent(accountAvatarAndNameFragment.getActivity(), CropAvatarActivity.class);
            // The stream wrapper goes to the crop activity as an extra. The image is opened from a
            // file path or a URI depending on which wrapper was built.
            intent.putExtra("extra_input_stream_wrapper", streamWrapper);
            accountAvatarAndNameFragment.startActivityForResult(intent, RequestCode.CROP_AVATAR);
        }
    }

    /**
     * Sends the new first and last names for a login. The previous names stay in mAccountInfo so
     * the callback can track or roll back.
     */
    private static class ChangeNameEvent
            extends FragmentAccessEvent<AccountAvatarAndNameFragment, DataManager.ChangeNameCallback> {
        private static final long serialVersionUID = 158913435985876474L;
        private final AccountInfo mAccountInfo;

        protected ChangeNameEvent(final AccountAvatarAndNameFragment fragment, final AccountInfo accountInfo) {
            super(fragment);
            this.mAccountInfo = accountInfo;
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            // Only the new names are sent. The previous names are used locally and are not part of
            // the request.
            getDataManagerOrThrow().changeName(mAccountInfo.getLogin(), accessHandler, mAccountInfo.getFirstName(),
                    mAccountInfo.getLastName(), this);
        }

        @NonNull
        @Override
        protected DataManager.ChangeNameCallback getCallHandler(@NonNull final AccountAvatarAndNameFragment fragment) {
            return new Callback(fragment);
        }

        /**
         * Not static, so it reads mAccountInfo from the enclosing event. The fragment it holds is
         * the one passed to getCallHandler.
         */
        class Callback implements DataManager.ChangeNameCallback {
            private AccountAvatarAndNameFragment fragment;

            public Callback(AccountAvatarAndNameFragment fragment) {
                this.fragment = fragment;
            }

            @Override
            public void onSuccess() {
                fragment.trackNameChange(mAccountInfo);
            }

            @Override
            public void onError(String error) {
                // The domain is taken from the request's own login, and the rollback and error
                // tracking go to the bound fragment.
                fragment.onNameChangeError(mAccountInfo, error, fragment.getDomainOf(mAccountInfo));
            }
        }
    }

    /**
     * Runs the selected photo action through the write-external-storage permission event. Camera,
     * gallery or another app then report back through onActivityResult.
     */
    private static class AvatarSourceSelectedEvent extends WriteExternalStoragePermissionCheckEvent<AccountAvatarAndNameFragment, CallHandler> {
        /**
         * The photo action chosen in the source dialog. It runs once the permission check lets
         * access proceed.
         */
        private ChoosePhotoActions mAction;

        protected AvatarSourceSelectedEvent(AccountAvatarAndNameFragment fragment, ChoosePhotoActions action) {
            super(fragment);
            this.mAction = action;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // The owner fragment is passed in both argument positions. The event then completes at
            // once, because the chosen action finishes through an activity result.
            mAction.takePhoto(getOwnerOrThrow(), getOwnerOrThrow());
            onEventComplete();
        }

        @NonNull
        @Override
        protected CallHandler getCallHandler(@NonNull AccountAvatarAndNameFragment fragment) {
            return new CallHandler();
        }
    }

    /**
     * A serializable record of one name-change request, kept inside ChangeNameEvent. The new names
     * are the ones sent to the server. The previous names are used for the change check in
     * NameChangeTracker and for the rollback in onNameChangeError.
     */
    private static class AccountInfo implements Serializable {
        private static final long serialVersionUID = 4395207482865150840L;

        private String mLogin;
        private String mFirstName;
        private String mLastName;
        private String mPrevFirstName;
        private String mPrevLastName;

        public void setLogin(String login) {
            mLogin = login;
        }

        public void setFirstName(String firstName) {
            this.mFirstName = firstName;
        }

        public void setLastName(String lastName) {
            this.mLastName = lastName;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getPrevFirstName() {
            return mPrevFirstName;
        }

        public void setPrevFirstName(String oldFirstName) {
            this.mPrevFirstName = oldFirstName;
        }

        public String getPrevLastName() {
            return mPrevLastName;
        }

        public void setPrevLastName(String mPrevLastName) {
            this.mPrevLastName = mPrevLastName;
        }
    }
}
