/*
 * Runs the name-and-email step of phone registration inside a RegistrationPhoneActivity and lets
 * the user attach an avatar. Pressing Next runs RegistrationByPhoneCmd; on success the account
 * goes to the host activity. The host later calls completeRegistration, which uploads the avatar
 * and finishes the flow, or switches the form into a retry screen. The avatar goes from a source
 * dialog to a camera, gallery or share result, then through CropAvatarActivity and a local resize
 * that sets compressedPath. Form text goes to ReturnParamsStorage on pause and is read back when
 * the view is created; avatar paths and avatarAdded travel through the saved instance state.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.tracker.MyTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.AccountUtils;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.cmd.server.AvatarUploadCommand;
import ru.pelraro.data.cmd.server.ChangeAvatarCommand;
import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.imageloader.ImageViewTarget;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionAccess;
import ru.pelraro.logic.content.ProgressDetachable;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.logic.navigation.restoreauth.MyComRegisterParams;
import ru.pelraro.logic.navigation.restoreauth.ReturnParams;
import ru.pelraro.logic.navigation.restoreauth.ReturnParamsStorage;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandListener;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.SimpleObserver;
import ru.pelraro.registration.RegFlowAnalytics;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.request.RegistrationByPhoneCmd;
import ru.pelraro.registration.ui.AbstractRegistrationFragment;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;
import ru.pelraro.registration.ui.ErrorValue;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.ui.fragments.settings.ChoosePhotoActions;
import ru.pelraro.ui.fragments.settings.ChoosePhotoDialog;
import ru.pelraro.ui.fragments.settings.FileAttachmentCallback;
import ru.pelraro.ui.registration.RegistrationPhoneActivity;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.JwsVerificationProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.utils.resize.FileInputStreamWrapper;
import ru.pelraro.utils.resize.InputStreamWrapper;
import ru.pelraro.utils.resize.UriInputStreamWrapper;

/**
 * The host activity must be a RegistrationPhoneActivity: onAttach casts it without a check, so any
 * other host throws ClassCastException.
 */
@LogConfig(logLevel = Level.V, logTag = "RegistrationMyComFragment")
public class RegistrationMyComFragment extends AbstractRegistrationFragment implements FileAttachmentCallback {

    private static final Log LOG = Log.getLog(RegistrationMyComFragment.class);

    private ImageView avatarView;
    /**
     * Pixel size, read from a dimension resource in onCreate. It is used for the resize after
     * cropping and again when the avatar is reloaded after recreation.
     */
    private int avatarSize;
    /**
     * Camera output path, stored by setPhotoFilePath and read when the TAKE_PHOTO result comes
     * back; the saved state keeps it across recreation.
     */
    private String selectedPath;
    /**
     * Source picked in the avatar dialog, kept so takePhoto can run again once the storage
     * permission is granted.
     */
    private ChoosePhotoActions choosePhotoActions;
    /**
     * Path returned by the crop screen, assigned only after the resize finishes. When it is null
     * or empty, completeRegistration skips the upload.
     */
    private String compressedPath;
    /**
     * Created by showAvatarPreparingDialog and dismissed when the resize command completes.
     */
    private LoadingDialog progressDialog;
    /**
     * Set by completeRegistration, not when an avatar is picked. If it is true after recreation,
     * onViewStateRestored puts the form back into the retry state.
     */
    private boolean avatarAdded = false;
    /**
     * Host activity, cleared in onDetach. FragmentCommandCallback checks it for null; the other
     * methods use it directly, so they need the fragment to be attached.
     */
    private RegistrationPhoneActivity phoneActivity;
    /**
     * Created anew for each upload in startAvatarUpload; onDetach passes detachment on to it.
     */
    protected ProgressHandler progressHandler;
    private TextView usernameView;
    private TextView emailView;
    private TextView lastNameView;
    /**
     * Shown only while the error container is hidden, as hideErrorContainer and showErrors switch
     * it.
     */
    private View upDivider;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host is of any other activity type.
        phoneActivity = (RegistrationPhoneActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stays null until the first upload has started.
        if (progressHandler != null) {
            progressHandler.onDetach();
        }
        // Once this is null, FragmentCommandCallback drops upload results instead of touching the
        // activity.
        phoneActivity =  null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        avatarSize = getResources().getDimensionPixelSize(R.dimen.registration_add_account_size);

        // Uses the same keys that onSaveInstanceState writes; on a fresh start the fields keep
        // their defaults.
        if (savedInstanceState != null) {
            selectedPath = savedInstanceState.getString("selected_path");
            compressedPath = savedInstanceState.getString("compressed_path");
            avatarAdded = savedInstanceState.getBoolean("added");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class inflates the layout, and every findViewById below relies on ids in that
        // layout.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        root.findViewById(R.id.add_account_avatar).setOnClickListener(addAvatarClickListener);
        avatarView = (ImageView) root.findViewById(R.id.account_avatar);
        EditText emailView = (EditText) root.findViewById(R.id.email);
        emailView.setOnEditorActionListener(editorActionListener);


        upDivider = root.findViewById(R.id.up_divider1);

        // The local variable shadows the field, so the field is assigned here; saveReturnParams
        // and prefillFromReturnParams read the field.
        this.emailView = emailView;
        usernameView = (TextView) root.findViewById(R.id.username);
        lastNameView = (TextView) root.findViewById(R.id.last_name);
        // Runs only after all three text views are found, because it writes into them.
        prefillFromReturnParams();
        return root;
    }

    private void prefillFromReturnParams() {
        Activity activity = getActivity();
        if (activity != null) {
            ReturnParams returnParams = ReturnParams.fromIntent(activity.getIntent());
            // Only MyComRegisterParams fill the fields; a missing or different kind of return
            // params leaves them as inflated.
            if (returnParams instanceof MyComRegisterParams) {
                MyComRegisterParams params = (MyComRegisterParams) returnParams;
                emailView.setText(params.getEmail());
                usernameView.setText(params.getFirstName());
                lastNameView.setText(params.getLastName());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        // The text fields exist only while the view does; without a view nothing is saved.
        if (context != null && getView()!=null) {
            saveReturnParams(context);
        }
    }

    private void saveReturnParams(Context context) {
        // The last argument is true when at least one account of the app's own type already exists
        // on the device.
        new ReturnParamsStorage(context).save(new MyComRegisterParams(emailView.getText().toString(),
                usernameView.getText().toString(),
                lastNameView.getText().toString(),
                getPhoneToken(),
                AccountUtils.getAccounts(context, "park.exchange.client.app").length>0
        ));
    }

    @Override
    protected String getAgreementUrl() {
        final String url = ConfigProvider.from(getContext()).getConfiguration().getAgreementUrl();
        // A null or empty configured URL falls back to the base class URL.
        return TextUtils.isEmpty(url) ? super.getAgreementUrl() : url;
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The verification is requested as soon as the view exists, so that attachJwsVerification
        // can read it when Next is pressed.
        if (ConfigProvider.from(getContext()).getConfiguration().isJwsVerificationEnabled()) {
            requestJwsVerification();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // avatarAdded means completeRegistration already ran. The form is locked into the retry
        // state even when no compressed path exists, and in that case only the avatar reload is
        // skipped.
        if (avatarAdded) {
            if (compressedPath != null) {
                Locator.from(getContext())
                        .locate(ImageLoaderRepository.class)
                        .getDefaultLoader()
                        .loadFromFile(compressedPath, new ImageViewTarget(avatarView), avatarSize, avatarSize, getActivity());
                // Needs the view, which exists at this point because onViewStateRestored runs
                // after onViewCreated.
                updateEditAvatarButton();
            }
            showAvatarRetry();
        }
    }

    @Override
    protected void setEmailSuggestions(List<String> suggestions) {

        List<String> strippedSuggestions = new ArrayList<String>();

        // Removes every occurrence of "@" followed by the main domain, so a suggestion of "name@"
        // plus that domain becomes just "name"; suggestions on other domains pass through
        // unchanged.
        for (String suggestion : suggestions) {
            strippedSuggestions.add(suggestion.replace("@" + getString(R.string.main_domain), ""));
        }
        super.setEmailSuggestions(strippedSuggestions);
    }

    @Override
    protected String getDomain() {
        return getString(R.string.main_domain);
    }

    private void showAvatarPreparingDialog() {
        // Keeps the dialog in a field so the resize callback can dismiss it.
        progressDialog = LoadingDialog.show(getActivity(), "", getString(R.string.registration_avatar_prepare));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCode.TAKE_PHOTO.id()) {
                // selectedPath was set earlier through setPhotoFilePath and survives recreation
                // through the saved state.
                attachFilePath(selectedPath);
            } else if (requestCode == RequestCode.FILE_FROM_ANOTHER_APP.id()) {
                AccountAvatarAndNameFragment.collectShareAttachments(data, getActivity(), this);
            } else if (requestCode == RequestCode.FILE_FROM_GALLERY_BROWSER.id()) {
                // Only one element of the set is used. A HashSet has no defined order, so when
                // several files come back, which one is used is not fixed.
                HashSet<String> files = (HashSet<String>) data.getSerializableExtra("EXT_FILE_SET");
                if (files != null && files.size() > 0) {
                    attachFilePath(files.iterator().next());
                }
            } else if (requestCode == RequestCode.SELECT_AVATAR_SOURCE.id()) {
                // The chosen action is stored before takePhoto so that a retry after the
                // permission grant can reuse it.
                choosePhotoActions = (ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action");
                takePhoto();
            } else if (requestCode == RequestCode.CROP_AVATAR.id()) {
                // The crop screen returns a file path, which is resized locally; nothing is sent
                // to the server at this point.
                uploadAvatar(data.getStringExtra("extra_file_path"));
            }
        }
    }

    private void takePhoto() {
        try {
            // Does nothing if no source has been chosen yet, for example after recreation before a
            // new choice.
            if (choosePhotoActions != null) {
                choosePhotoActions.takePhoto(this, this);
            }
        } catch (PermissionAccess.PermissionException e) {
            // When the action throws PermissionException, only the storage permission is
            // requested; onRequestPermissionsResult calls takePhoto again once it is granted.
            List<Permission> permissions = new ArrayList<>();
            permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
            String[] permissionsNames = Permission.permissionsToNames(getActivity(), permissions);
            requestPermissions(permissionsNames, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a request for exactly the storage permission is expected here; anything else
        // throws. A denied grant, or an interrupted request (no permissions), leaves things as
        // they are.
        if (permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.getName().equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        } else if (permissions.length != 0) {
            throw new IllegalStateException("Expected: Permission.WRITE_EXTERNAL_STORAGE, but was: " + TextUtils.join(",", permissions));
        }
    }

    @Analytics
    @Override
    protected void processNextButtonClicked() {
        // The host's progress dialog is stopped in this class only on the failure paths of the
        // command.
        startProgress();
        // Must run before getAccountData is passed to the command, because it stores the
        // verification in that same account data.
        attachJwsVerification();
        final RegistrationByPhoneCmd cmd = new RegistrationByPhoneCmd(getActivity(), getAccountData(), getPhoneToken());
        cmd.execute(ArbiterProvider.getArbiter(getContext().getApplicationContext())).observe(MailboxCommandHost.mainThread(), new SimpleObserver<Object>() {
            @Override
            public void onComplete() {
                // The result can arrive after the fragment is removed; returning early keeps the
                // code from using the activity or views it no longer has.
                if (!isAdded()) {
                    return;
                }
                CommandStatus status = cmd.getResult();
                if (status instanceof CommandStatus.OK) {
                    onPhoneRegistered(cmd);
                } else {
                    stopProgress();
                    if (status instanceof CommandStatus.ERROR) {
                        incServerErrorsCount();
                        // For ERROR the data is expected to be a list of server errors; a null or
                        // empty list shows the generic error instead.
                        List resErrors = (List) status.getData();
                        if (resErrors != null && !resErrors.isEmpty()) {
                            showResErrors(resErrors);
                        } else {
                            showUnknownError();
                        }
                    } else {
                        showUnknownError();
                    }
                }
            }
        });
        // events are only sent while the fragment is attached to an activity
        ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "LocalChecksPassed");
        if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("Registration_View", params);
        }
    }

    protected void attachJwsVerification() {
        final JwsVerificationProvider storage = JwsVerificationProvider.from(getContext());
        // Storage is cleared right after copying, so each stored verification goes into one
        // submission at most.
        final String verification = storage.getVerification();
        final AccountData accountData = getAccountData();
        accountData.setJwsVerification(verification);
        storage.clear();
    }

    private void requestJwsVerification() {
        JwsVerificationProvider.from(getContext()).requestVerification(getContext());
    }

    @Analytics
    private void onPhoneRegistered(RegistrationByPhoneCmd cmd) {
        CommandStatus status = cmd.getResult();
        // On OK the command's data is an AuthorizeRequestCommand.Result, which carries the
        // password the server issued.
        AuthorizeRequestCommand.Result result = (AuthorizeRequestCommand.Result) status.getData();
        AccountData accountData = getAccountData();
        accountData.setPassword(result.getPassword());
        accountData.setPhone(getSmsPhone());
        // Reached only from the observer after its isAdded check, so phoneActivity is set here.
        phoneActivity.onAccountRegistered(result.getPassword(), accountData, Authenticator.Type.SMS.toString(), RegFlowAnalytics.PHONE);

        // Sums up the counters and flags the base class gathered during the attempt into one
        // success event.
        ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Result", "Success");
        params.put("LocalErrorsCount", String.valueOf(getLocalErrorsCount()));
        params.put("ServerErrorsCount", String.valueOf(getServerErrorsCount()));
        params.put("NextButtonClicksCount", String.valueOf(getNextButtonClicksCount()));
        params.put("HasNameErrors", String.valueOf(hasNameErrors()));
        params.put("HasSecondNameErrors", String.valueOf(hasSecondNameErrors()));
        params.put("SuggestedEmailClicked", String.valueOf(isSuggestedEmailClicked()));
        params.put("SuggestedEmailUsed", String.valueOf(isSuggestedEmailUsed()));
        if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("RegistrationMycom_Result", params);
        }
    }

    @Override
    protected CheckEmailCmd<CheckEmailCmd.Params> getCheckEmailCmd() {
        // The phone token from the launching intent goes with every email check.
        CheckEmailCmd.Params params = new CheckEmailCmd.Params(getAccountData(), getPhoneToken());
        return new CheckEmailCmd<>(getActivity(), params);
    }

    @Analytics
    @Override
    protected void processError(ErrorValue error) {
        super.processError(error);
        ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a null error into the text "null" rather than throwing.
        params.put("Error", String.valueOf(error));
        if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("RegistrationMycom_Error", params);
        }
    }

    @Override
    protected GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params> getGetAltEmailByNameCmd() {
        GetAltEmailByNameCmd.Params params = new GetAltEmailByNameCmd.Params(getAccountData(), getPhoneToken());
        return new GetAltEmailByNameCmd<>(getActivity(), params);
    }

    @Analytics
    private void showUnknownError() {
        // Used both when the server status is not OK or ERROR and when an ERROR carries no error
        // list.
        ErrorReporter.from(getContext())
                .error()
                .withMessage(getString(R.string.unknown_error))
                .show();
        ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", "Unknown");
        if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("RegistrationMycom_Error", params);
        }
    }

    @Override
    public void attachFilePath(String path) {
        // Camera, gallery and share results all go through the crop screen; only the kind of input
        // wrapper differs.
        startAvatarCrop(new FileInputStreamWrapper(path));
    }

    @Override
    public void attachUriStream(String uri, long length) {
        startAvatarCrop(new UriInputStreamWrapper(uri, length));
    }

    private void startAvatarCrop(InputStreamWrapper inputStreamWrapper) {
        Intent intent = new Intent(getActivity(), CropAvatarActivity.class);
        intent.putExtra("extra_input_stream_wrapper", inputStreamWrapper);
        startActivityForResult(intent, RequestCode.CROP_AVATAR.id());
    }

    private void uploadAvatar(final String path) {
        // Needs the activity for its application context and for the dialog, so a detached
        // fragment skips the avatar.
        if (!isAdded()) {
            return;
        }

        showAvatarPreparingDialog();
        Context context = getActivity().getApplicationContext();
        final ArbiterProvider arbiter = ArbiterProvider.getArbiter(context);

        // Resized to avatarSize square. compressedPath gets the crop output path, and the resized
        // bitmap is used only for the on-screen preview.
        final AvatarResizeCommand resizeCommand = new AvatarResizeCommand(context, new AvatarResizeCommand.AvatarResizeParams(avatarSize, path));
        resizeCommand.execute(arbiter).observe(MailboxCommandHost.mainThread(), new SimpleObserver<AvatarResizeCommand.AvatarResizeResult>() {
            @Override
            public void onComplete() {
                progressDialog.dismiss();
                compressedPath = path;
                avatarView.setImageBitmap(resizeCommand.getResult().getBitmap());
                updateEditAvatarButton();
            }
        });
    }

    private void updateEditAvatarButton() {
        // Needs the view; a call while the view is destroyed throws NullPointerException.
        Button button = (Button) getView().findViewById(R.id.account_avatar_text_button);
        button.setText(R.string.edit_avatar);
    }

    private View.OnClickListener addAvatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showAvatarSourceDialog();
        }
    };

    @Analytics
    private void showAvatarSourceDialog() {
        // The list of sources depends on whether a camera and a front camera are present. The
        // dialog reports back through onActivityResult with SELECT_AVATAR_SOURCE.
        ChoosePhotoDialog photoDialog = ChoosePhotoDialog.newInstance(R.string.mapp_choose_photo,
                null,
                ChoosePhotoActions.getActions(AccountAvatarAndNameFragment.isCameraAvailable(getActivity()),
                        AccountAvatarAndNameFragment.isFrontCameraAvailable(getActivity())));
        photoDialog.setTarget(this, RequestCode.SELECT_AVATAR_SOURCE);
        // commitAllowingStateLoss lets the dialog be added even after the state has been saved, at
        // the cost of losing it if the fragment is then recreated.
        getFragmentManager().beginTransaction().add(photoDialog, "TAG_SELECT_AVATAR_SOURCE").commitAllowingStateLoss();
        ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "AddAvatar");
        if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("RegistrationMycom_Action", params);
        }
    }

    @Override
    public void setPhotoFilePath(String selectedPath) {
        // Stored for the TAKE_PHOTO branch of onActivityResult, which reads it back.
        this.selectedPath = selectedPath;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate.
        outState.putString("selected_path", selectedPath);
        outState.putString("compressed_path", compressedPath);
        outState.putBoolean("added", avatarAdded);
    }

    @Override
    protected void putExtrasInConfirmationIntent(Intent intent) {
        super.putExtrasInConfirmationIntent(intent);
        // The extra is null when no avatar was chosen.
        intent.putExtra("avatar_path", compressedPath);
    }

    @Nullable
    private String getSmsPhone() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // Expects the launching intent to carry extras; without them this throws
        // NullPointerException.
        return activity.getIntent().getExtras().getString("sms_phone");
    }

    public void completeRegistration() {
        // Set first, so that a view recreated from here on comes back in the retry state.
        avatarAdded = true;
        MyTracker.trackRegistrationEvent();
        final String phone = getSmsPhone();
        final Account account = new Account(getAccountData().getEmail(), "park.exchange.client.app");
        final AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(getActivity().getApplicationContext());
        accountManager.setUserData(account, "phone_number", phone);

        // Reads only the cached token and makes no network request; when no token is present, the
        // avatar upload is not attempted.
        final String token = accountManager.peekAuthToken(account, "ru.pelraro");

        // the avatar can only be uploaded for an authorized account and with network access
        if (TextUtils.isEmpty(compressedPath)) {
            phoneActivity.finishRegistration();
        } else if (TextUtils.isEmpty(token)) {
            ErrorReporter.from(getContext())
                    .error()
                    .withMessage(getString(R.string.registration_error_avatar))
                    .show();
            phoneActivity.finishRegistration();
        } else if (NetworkUtils.isNetworkAvailable(phoneActivity)) {
            // Each other branch shows its reason, if any, and ends the registration without an
            // avatar.
            startAvatarUpload(compressedPath);
        } else {
            ErrorReporter.from(getContext())
                    .error()
                    .withMessage(getString(R.string.registration_error_avatar_no_connection))
                    .show();
            phoneActivity.finishRegistration();
        }
    }


    private void showSendingAvatarProgress(final Cancellable cancellable) {
        // Cancel stops the upload and still finishes the registration, leaving the account without
        // an avatar.
        phoneActivity.showProgress(getString(R.string.registration_title), getString(R.string.mailbox_sending_avatar),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancellable.cancel();
                        phoneActivity.finishRegistration();
                    }
                });
    }

    private void showAvatarRetry() {
        // Needs the view; this is called from onViewStateRestored and from the upload failure
        // callback.
        final View root = getView();

        // The registration already went through, so the form fields are locked and only the avatar
        // can be retried.
        root.findViewById(R.id.username).setEnabled(false);
        root.findViewById(R.id.last_name).setEnabled(false);
        root.findViewById(R.id.email).setEnabled(false);
        root.findViewById(R.id.email_layout).setEnabled(false);

        View errorsContainer = root.findViewById(R.id.reg_erros);
        errorsContainer.setEnabled(false);
        errorsContainer.findViewById(R.id.linear_container).setBackgroundResource(R.drawable.login_error_bg);

        Button nextButton = (Button) root.findViewById(R.id.next);
        // Next now retries the upload; this class never puts the original listener back.
        nextButton.setOnClickListener(retryClickListener);
        nextButton.setText(R.string.retry);

        // Old errors are cleared before the avatar hint is added, so only that hint is shown.
        hideErrorContainer();
        hideErrorViews();
        addError(getString(R.string.registration_error_avatar_hint));
        showErrors();
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        // The divider appears only while no errors are shown, the opposite of showErrors.
        upDivider.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrors() {
        super.showErrors();
        upDivider.setVisibility(View.GONE);
    }

    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retries with the same compressed path the first upload used.
            startAvatarUpload(compressedPath);
        }
    };

    private void startAvatarUpload(final String path) {

        final CommonDataManager manager = CommonDataManager.from(getActivity());
        // The mailbox profile is looked up by the email just registered.
        final MailboxContextFactory mailboxContextFactory = new MailboxContextFactory(manager.getMailboxProfile(getAccountData().getEmail()));
        // Replaces any earlier handler; onDetach only reaches the most recent one.
        progressHandler = new ProgressHandler(this);
        FragmentCommandCallback callback = new FragmentCommandCallback(this);
        // The callback holds the fragment weakly, while the returned Cancellable is wired to the
        // progress dialog's Cancel button.
        final Cancellable cancellable = manager.changeAvatar(mailboxContextFactory, path, progressHandler, callback);
        showSendingAvatarProgress(cancellable);
    }

    @Override
    protected void startProgress() {
        // Progress is shown through the host activity's dialog, not one owned by this fragment.
        phoneActivity.showProgress(getString(R.string.reg_dialog_text));
    }

    @Override
    protected void stopProgress() {
        phoneActivity.dismissProgress();
    }

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL is what a hardware Enter key gives; that key and the Done and Next keyboard
            // actions all act like pressing the Next button.
            if (actionId == EditorInfo.IME_NULL ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                RegistrationMyComFragment.this.onNextButtonClicked();
                // Returning true consumes the action, so the keyboard does not also move focus.
                return true;
            }
            return false;
        }
    };

    // holds the fragment weakly so a pending upload does not leak it
    private static class FragmentCommandCallback implements CommandListener {

        private final WeakReference<RegistrationMyComFragment> fragmentRef;

        public FragmentCommandCallback(RegistrationMyComFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onCommandComplete(Command command) {
            RegistrationMyComFragment fragment = fragmentRef.get();
            // Results are dropped when the fragment has been garbage-collected or detached, which
            // is when phoneActivity is null.
            if (fragment != null && fragment.phoneActivity != null) {
                // Expects the finished command to be an AvatarUploadCommand; any other type throws
                // ClassCastException.
                AvatarUploadCommand result = (AvatarUploadCommand) command;
                fragment.phoneActivity.dismissProgress();
                if (result.isSuccessful()) {
                    fragment.phoneActivity.finishRegistration();
                } else {
                    // A failed upload keeps the user on this screen with a retry button instead of
                    // finishing.
                    fragment.showAvatarRetry();
                }
            }
        }
    }

    private String getPhoneToken() {
        // Requires an attached fragment; the token is passed to every server command this fragment
        // sends.
        return getActivity().getIntent().getStringExtra("phone_token");
    }

    public boolean isAvatarAdded() {
        // True only after completeRegistration; picking an avatar does not set it.
        return avatarAdded;
    }

    /**
     * Passes avatar upload progress to the host activity's progress dialog while the fragment is
     * attached.
     */
    protected static class ProgressHandler extends ProgressDetachable<RegistrationMyComFragment, ChangeAvatarCommand.AvatarProgress> {

        private static final long serialVersionUID = 5978458733746673937L;

        public ProgressHandler(RegistrationMyComFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onProgressUpdate(ChangeAvatarCommand.AvatarProgress progress) {
            LOG.d("progress =" + progress.getLoaded() + ", total = " + progress.getTotal());
            ((BaseRegistrationConfirmActivity) getProgressTarget().getActivity()).updateProgress(progress.getLoaded(), progress.getTotal());
        }
    }
}
