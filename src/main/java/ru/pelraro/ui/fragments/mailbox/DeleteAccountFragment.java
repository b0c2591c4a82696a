/*
 * Drives an account deletion screen through a series of stages. The user confirms in a dialog, a
 * deletion code is requested, and the code typed into the field is sent for confirmation; on
 * success the profile is logged out and the app restarts at the splash screen. Each stage is a
 * serializable ScreenState subclass whose showStage sets the fragment's views. The current stage,
 * token, code length and wait seconds are saved to the instance bundle and reapplied in
 * onViewStateRestored. Server calls run as FragmentAccessEvent subclasses, whose callbacks write
 * the server's reply back into the fragment and switch the stage.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.LinkedHashMap;

import park.exchange.client.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.config.TextStyler;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.RequestError;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.ui.PictureBackgroundLoader;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.BaseLoadingDialog;
import ru.pelraro.ui.dialogs.MessageProgressDialog;
import ru.pelraro.ui.dialogs.TextResultDialog;
import ru.pelraro.ui.fragments.view.CounterTextView;
import ru.pelraro.ui.writemail.FeedbackActivity;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.NetworkUtils;

/**
 * Expects its hosting activity's intent to carry an "account_login" extra; that login is shown on
 * screen, sent with every request and used for logout.
 */
public class DeleteAccountFragment extends BaseMailFragment {

    /**
     * Bundle keys used by onSaveInstanceState to store the four flow values, and read back under
     * the same names by restoreState.
     */
    private static final String STATE_SCREEN_STATE = "state_screen_state";
    private static final String STATE_REG_TOKEN = "state_reg_token_id";
    private static final String STATE_CODE_LENGTH = "state_code_length";
    private static final String STATE_CODE_WAIT = "state_code_wait";

    /**
     * Both managers are set in onCreate, so they are ready before onCreateView reads account data
     * through them.
     */
    private DataManager dataManager;
    private AccountManager accountManager;

    /**
     * Filled from the activity intent in bindAccountInfo; request events read it through
     * getAccountLogin.
     */
    private String accountLogin;
    /**
     * Token returned by a code or call request, then sent with later call requests and with code
     * confirmation; null until the first request succeeds.
     */
    private String regTokenId;
    /**
     * Code length expected by the server; it stays 0 until a code has been requested, and while it
     * is 0 the text watcher never submits.
     */
    private int codeLength;
    /**
     * Countdown length in seconds, handed to infoCounterLabel when a waiting stage starts its
     * count.
     */
    private int codeWaitSeconds;

    private EditText codeEditText;
    private View deleteAccountView;
    private View codeLayout;
    private View requestCallView;
    private View contactSupportView;
    /**
     * Shows plain info text in the idle stages and a countdown message in the waiting stages.
     */
    private CounterTextView infoCounterLabel;
    private View deleteAccountButton;
    private View requestCallButton;
    private View contactSupportButton;

    /**
     * Each transition replaces this with a new instance and then calls showStage on it, so the
     * views always match the stored stage.
     */
    private ScreenState screenState;

    private TextWatcher codeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Submits once the text reaches the expected length; for example, with codeLength 6
            // the sixth digit sends the six-character string and clears the field. Clearing
            // re-enters this method with an empty Editable, which fails the length test, so
            // nothing is sent twice. Pasted text longer than the code is sent whole.
            if (codeLength > 0 && s.length() >= codeLength) {
                confirmCode(s.toString());
                s.clear();
            }
        }
    };

    private OnClickListener deleteAccountClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Deletion does not start here; it starts in onActivityResult once the dialog reports
            // RESULT_OK.
            showDeleteDialog();
        }
    };

    private OnClickListener requestCallClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            requestCall();
        }
    };
    private OnClickListener contactSupportClickListener = new OnClickListener() {
        @Override
        @Analytics
        public void onClick(View v) {
            startActivity(new Intent(getActivity(), FeedbackActivity.class));
            // The activity serves as the analytics context only while the fragment is attached;
            // otherwise a detached context is created and the event is skipped. The same pattern
            // repeats in the methods below.
            ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
            if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
                // The double-brace map is an anonymous LinkedHashMap subclass that holds a single
                // Action entry.
                AnalyticsTracker.from(analyticsContext).trackEvent("DeleteAccount_Action", new LinkedHashMap<String, String>(){{ put("Action", "ContactSupport"); }});
            }
        }
    };

    /**
     * Runs when the countdown after a code request ends; the screen then offers a phone call.
     */
    private CounterTextView.OnCountFinishedListener codeWaitFinishedCallback = new CounterTextView.OnCountFinishedListener() {
        @Override
        public void onCountFinished() {
            screenState = new RequestCallState();
            screenState.showStage(DeleteAccountFragment.this);
        }
    };
    /**
     * Runs when the countdown after a call request ends; the screen then offers support as the
     * last option.
     */
    private CounterTextView.OnCountFinishedListener requestCallWaitFinishedCallback = new CounterTextView.OnCountFinishedListener() {
        @Override
        public void onCountFinished() {
            screenState = new ContactSupportState();
            screenState.showStage(DeleteAccountFragment.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(getActivity());
        // The application context is passed so the AccountManager does not hold on to the
        // activity.
        accountManager = AccountManager.get(getActivity().getApplicationContext());
    }

    @Analytics
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.delete_account_fragment, null);
        deleteAccountView = view.findViewById(R.id.delete_account_view);
        infoCounterLabel = (CounterTextView) view.findViewById(R.id.info_counter_label);
        codeLayout = view.findViewById(R.id.code_layout);
        codeEditText = (EditText) view.findViewById(R.id.code_text);
        requestCallView = view.findViewById(R.id.request_call_view);
        contactSupportView = view.findViewById(R.id.contact_support_view);
        deleteAccountButton = view.findViewById(R.id.delete_account_btn);
        requestCallButton = view.findViewById(R.id.request_call_button);
        contactSupportButton = view.findViewById(R.id.contact_support_button);

        setupToolbar(view);
        // bindAccountInfo also sets accountLogin, which every later request event reads.
        bindAccountInfo(view);
        bindClickListeners();
        PictureBackgroundLoader.create(getContext(),
                (ImageView) view.findViewById(R.id.picture_background), R.color.main_background_color).load();

        ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("DeleteAccount_View", new LinkedHashMap<String, String>());
        }

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // With no saved bundle the flow starts at the delete button stage; otherwise the saved
        // stage and values come back. showStage runs here because the views now exist.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            screenState = new DeleteAccountState();
        }
        screenState.showStage(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The stage objects hold no fragment reference, so they serialize on their own and can be
        // applied to a newly created fragment.
        outState.putSerializable(STATE_SCREEN_STATE, screenState);
        outState.putString(STATE_REG_TOKEN, regTokenId);
        outState.putInt(STATE_CODE_LENGTH, codeLength);
        outState.putInt(STATE_CODE_WAIT, codeWaitSeconds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only the delete confirmation dialog's result is handled; any other request code falls
        // through the switch.
        switch (requestCode) {
            case DELETE_DIALOG:
                if (resultCode == Activity.RESULT_OK) {
                    startDeletion();
                }
                break;
        }
    }

    /**
     * A missing int key reads as 0, so a codeLength of 0 keeps the code watcher idle.
     */
    private void restoreState(Bundle savedInstanceState) {
        screenState = (ScreenState) savedInstanceState.getSerializable(STATE_SCREEN_STATE);
        regTokenId = savedInstanceState.getString(STATE_REG_TOKEN);
        codeLength = savedInstanceState.getInt(STATE_CODE_LENGTH);
        codeWaitSeconds = savedInstanceState.getInt(STATE_CODE_WAIT);
    }

    private void setupToolbar(View rootView) {
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.delete_account);
        // The navigation button finishes the whole hosting activity.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Joins the first and last names from the account's user data and treats a null part as empty.
     * trim removes the extra space when one part is missing, so a first name alone comes back
     * without a trailing space. Two null parts give an empty string, and bindAccountInfo hides the
     * name view in that case.
     */
    private String getFullName(String accountLogin) {
        Account account = new Account(accountLogin, "park.exchange.client.app");
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    private void bindAccountInfo(final View rootView) {
        ImageView avatarView = (ImageView) rootView.findViewById(R.id.account_avatar);
        TextView emailView = (TextView) rootView.findViewById(R.id.account_email);

        // The login is read from the activity intent each time the view is created, not from the
        // saved bundle.
        accountLogin = getActivity().getIntent().getStringExtra("account_login");
        emailView.setText(accountLogin);

        final TextView nameView = (TextView) rootView.findViewById(R.id.account_name);
        final String name = getFullName(accountLogin);
        if (TextUtils.isEmpty(name)) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setText(name);
            nameView.setVisibility(View.VISIBLE);
        }

        Account account = new Account(accountLogin, "park.exchange.client.app");
        // The avatar loader gets the account's raw first name, not the joined full name.
        Locator.from(getActivity()).locate(ImageLoaderRepository.class)
                .getAvatar(accountLogin)
                .loadAvatar(avatarView, accountManager.getUserData(account, "account_key_first_name"), getActivity());
    }

    private void bindClickListeners() {
        codeEditText.addTextChangedListener(codeTextWatcher);
        deleteAccountButton.setOnClickListener(deleteAccountClickListener);
        requestCallButton.setOnClickListener(requestCallClickListener);
        contactSupportButton.setOnClickListener(contactSupportClickListener);
    }

    @Analytics
    private void startDeletion() {
        if (checkNetwork(R.string.no_internet_delete_account)) {
            // performAccess runs the event, whose access method sends the request and shows the
            // loading dialog. The result arrives through the handler from getCallHandler.
            performAccess(new DeleteAccountEvent(this));
        }

        ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("DeleteAccount_Action", new LinkedHashMap<String, String>(){{ put("Action", "Delete"); }});
        }
    }

    @Analytics
    private void requestCall() {
        if (checkNetwork(R.string.no_internet_request_call)) {
            // A call request sends the current regTokenId; on success it brings a new token and
            // wait time and moves the screen to RequestCallWaitingState.
            performAccess(new MakeCallEvent(this));
        }

        ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("DeleteAccount_Action", new LinkedHashMap<String, String>(){{ put("Action", "RequestCall"); }});
        }
    }

    private void confirmCode(String code) {
        // Without a network the error is shown and the code is dropped; the watcher has already
        // cleared the field.
        if (!checkNetwork(R.string.no_internet_delete_account_confirm)) {
            return;
        }
        performAccess(new DeleteAccountConfirmEvent(this, code));
    }

    @Analytics
    private void onDeleteSuccess() {
        Toast.makeText(getActivity(), R.string.account_deleted, Toast.LENGTH_LONG).show();

        // The profile is looked up by login before logout. The move to the splash screen happens
        // in the logout callback, while the activity is finished right away below.
        final MailboxProfile profile = dataManager.getMailboxProfile(accountLogin);
        dataManager.logout(profile, new DataManager.LogoutListener() {
            @Override
            public void onLogout(MailboxProfile profile) {
                navigateToLogin();
            }
        });
        getActivity().finish();

        ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("DeleteAccount_Action", new LinkedHashMap<String, String>(){{ put("Action", "ConfirmSuccess"); }});
        }
    }

    private void showError(RequestError error) {
        trackError(error.getMessageResId(), error.getDescription());
    }

    @Analytics
    private void trackError(final int errId, final String error) {
        // The user sees the message from the resource id, while the description goes only to
        // analytics; String.valueOf turns a null description into the text "null".
        ErrorReporter.from(getContext()).error().withMessage(getString(errId)).show();

        ContextWrapper analyticsContext = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        if (!(analyticsContext instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("DeleteAccount_Error", new LinkedHashMap<String, String>(){{ put("Error", String.valueOf(error)); }});
        }
    }

    /**
     * Returns true when a network is available. Otherwise it shows the given message and returns
     * false, so the caller skips its request.
     */
    private boolean checkNetwork(int errorId) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ErrorReporter.from(getContext()).error().withMessage(getString(errorId)).show();
            return false;
        }

        return true;
    }

    private void navigateToLogin() {
        Intent intent = SplashScreenActivity.createIntent(getActivity());
        intent.putExtra("account_login", accountLogin);
        intent.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so none of the old session's
        // screens remain below the splash screen. The login and the logout action are passed along
        // with it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void showKeyboard() {
        codeEditText.requestFocus();
        // The keyboard request is posted to the view's queue so it runs after the focus change has
        // been processed.
        codeEditText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(codeEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
    }

    private void showDeleteDialog() {
        TextResultDialog dialog = TextResultDialog
                .newInstance(getString(R.string.delete_account),
                        getString(R.string.delete_account_message, accountLogin));
        // The DELETE_DIALOG target sends the dialog's result back to onActivityResult in this
        // fragment.
        dialog.setTarget(this, RequestCode.DELETE_DIALOG);
        dialog.show(getFragmentManager(), "delete_dialog");
    }

    private void showLoadingDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        new MessageProgressDialog().show(fm, "loading_progress_dialog");
        // Forces the pending dialog transaction to run now, so hideLoadingDialog can find the
        // dialog by tag even if the response arrives quickly.
        getFragmentManager().executePendingTransactions();
    }

    private void hideLoadingDialog() {
        // Looks the dialog up by tag and dismisses it only while it is showing.
        // dismissAllowingStateLoss avoids an exception when a result arrives after the state has
        // been saved.
        BaseLoadingDialog dialog = (BaseLoadingDialog) getFragmentManager().findFragmentByTag("loading_progress_dialog");
        if (null != dialog && dialog.isVisibleNow()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Read by the request events, which hold the fragment only as their owner.
     */
    private String getAccountLogin() {
        return accountLogin;
    }

    private String getRegToken() {
        return regTokenId;
    }

    /**
     * Stages are static and take the fragment as a parameter rather than storing it, which is what
     * allows them to be saved in the bundle.
     */
    private static abstract class ScreenState implements Serializable {
        abstract void showStage(DeleteAccountFragment fragment);

        /**
         * With true, the delete button area shows and the code field hides; with false, it is the
         * reverse. The call and support views are hidden on every call, so a subclass makes its
         * own view visible afterward.
         */
        void showDeleteAccountBtn(DeleteAccountFragment fragment, boolean show) {
            fragment.deleteAccountView.setVisibility(show ? View.VISIBLE : View.GONE);
            fragment.codeLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            fragment.requestCallView.setVisibility(View.GONE);
            fragment.contactSupportView.setVisibility(View.GONE);
        }
    }

    private static class DeleteAccountState extends ScreenState {

        private static final long serialVersionUID = -4552095049058621667L;

        @Override
        public void showStage(DeleteAccountFragment fragment) {
            // Resets to the first stage by stopping any running countdown and closing the
            // keyboard. The flow reaches it at the start and again after too many wrong codes.
            showDeleteAccountBtn(fragment, true);
            TextStyler.setText(fragment.infoCounterLabel, R.string.delete_account_info);
            fragment.infoCounterLabel.stopCount();
            fragment.hideKeyboard();
        }
    }

    private static class DeleteAccountWaitingState extends ScreenState {

        private static final long serialVersionUID = -7476520035075560021L;

        @Override
        public void showStage(DeleteAccountFragment fragment) {
            showDeleteAccountBtn(fragment, false);
            handleCount(fragment, R.string.code_wait, fragment.codeWaitFinishedCallback);
        }

        /**
         * The message and listener are set every time so the end of the count leads to this
         * stage's next step. The count starts only when the label is not already running, so
         * showing the stage again, such as after a restore mid-count, keeps the countdown that is
         * in progress.
         */
        protected void handleCount(DeleteAccountFragment fragment, int messageId, CounterTextView.OnCountFinishedListener callback) {
            fragment.infoCounterLabel.setMessage(fragment.getString(messageId));
            fragment.infoCounterLabel.setOnCountFinishedListener(callback);
            if (fragment.infoCounterLabel.getStatus() != CounterTextView.Status.RUNNING) {
                fragment.infoCounterLabel.startCount(fragment.codeWaitSeconds);
            }
        }
    }

    /**
     * Reuses handleCount with the call-wait message; when the count ends, the screen goes to
     * ContactSupportState instead of RequestCallState.
     */
    private static class RequestCallWaitingState extends DeleteAccountWaitingState {

        private static final long serialVersionUID = 7562809252635389582L;

        @Override
        public void showStage(DeleteAccountFragment fragment) {
            showDeleteAccountBtn(fragment, false);
            handleCount(fragment, R.string.request_call_wait, fragment.requestCallWaitFinishedCallback);
        }
    }

    private static class RequestCallState extends ScreenState {

        private static final long serialVersionUID = -3162047551192991637L;

        @Override
        public void showStage(DeleteAccountFragment fragment) {
            // Passing false keeps the code field visible beside the call button, so a received
            // code can still be typed.
            showDeleteAccountBtn(fragment, false);
            fragment.requestCallView.setVisibility(View.VISIBLE);
            TextStyler.setText(fragment.infoCounterLabel, R.string.request_call_info);
        }
    }

    private static class ContactSupportState extends ScreenState {

        private static final long serialVersionUID = 5668974520624313973L;

        @Override
        public void showStage(DeleteAccountFragment fragment) {
            // The code field stays visible here as well, beside the support button.
            showDeleteAccountBtn(fragment, false);
            fragment.contactSupportView.setVisibility(View.VISIBLE);
            TextStyler.setText(fragment.infoCounterLabel, R.string.contact_support_info);
        }
    }

    //Events

    private static class DeleteAccountEvent extends FragmentAccessEvent<DeleteAccountFragment, DataManager.CodeRequestCallback> {

        private static final long serialVersionUID = 152150433519742138L;

        /**
         * Asks the server for a deletion code for the fragment's login.
         */
        protected DeleteAccountEvent(DeleteAccountFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            // The request is sent before the loading dialog is shown; both outcomes of the handler
            // hide the dialog again.
            final DeleteAccountFragment fragment = getOwnerOrThrow();
            getDataManagerOrThrow().requestDeleteAccountCode(accessHandler, fragment.getAccountLogin(), this);
            fragment.showLoadingDialog();
        }

        @NonNull
        @Override
        protected DataManager.CodeRequestCallback getCallHandler(@NonNull final DeleteAccountFragment fragment) {
            return new DataManager.CodeRequestCallback() {
                @Override
                public void onCodeRequested(String regTokenId, int codeLength, int codeWaitSeconds) {
                    fragment.hideLoadingDialog();
                    fragment.regTokenId = regTokenId;
                    fragment.codeLength = codeLength;
                    fragment.codeWaitSeconds = codeWaitSeconds;
                    fragment.screenState = new DeleteAccountWaitingState();
                    fragment.screenState.showStage(fragment);
                    fragment.showKeyboard();
                }

                @Override
                public void onError(RequestError error) {
                    fragment.hideLoadingDialog();
                    fragment.showError(error);
                }
            };
        }
    }

    private static class MakeCallEvent extends FragmentAccessEvent<DeleteAccountFragment, DataManager.CodeRequestCallback> {

        private static final long serialVersionUID = 152150433119742138L;

        /**
         * Asks the server for a call, using the token from the earlier code request.
         */
        protected MakeCallEvent(DeleteAccountFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            final DeleteAccountFragment fragment = getOwnerOrThrow();
            // Uses the same callback type as the code request: the reply carries a fresh token,
            // code length and wait time, which replace the old values.
            getDataManagerOrThrow().requestDeleteAccountCall(accessHandler, fragment.getAccountLogin(), fragment.getRegToken(), this);
            fragment.showLoadingDialog();
        }

        @NonNull
        @Override
        protected DataManager.CodeRequestCallback getCallHandler(@NonNull final DeleteAccountFragment fragment) {
            return new DataManager.CodeRequestCallback() {
                @Override
                public void onCodeRequested(String regTokenId, int codeLength, int codeWaitSeconds) {
                    fragment.hideLoadingDialog();
                    fragment.regTokenId = regTokenId;
                    fragment.codeLength = codeLength;
                    fragment.codeWaitSeconds = codeWaitSeconds;
                    // Enters the call-waiting stage, whose countdown ends in ContactSupportState.
                    fragment.screenState = new RequestCallWaitingState();
                    fragment.screenState.showStage(fragment);
                    fragment.showKeyboard();
                }

                @Override
                public void onError(RequestError error) {
                    fragment.hideLoadingDialog();
                    fragment.showError(error);
                }
            };
        }
    }

    private static class DeleteAccountConfirmEvent extends FragmentAccessEvent<DeleteAccountFragment, DataManager.ConfirmDeleteCallback> {

        private static final long serialVersionUID = 7265814348663981031L;

        /**
         * Code typed by the user, held until access sends it.
         */
        private final String mCode;

        protected DeleteAccountConfirmEvent(DeleteAccountFragment fragment, String code) {
            super(fragment);
            mCode = code;
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            final DeleteAccountFragment fragment = getOwnerOrThrow();
            // Sends the login, the token from the latest code or call request, and the typed code.
            getDataManagerOrThrow().confirmDeleteAccount(accessHandler, fragment.getAccountLogin(), fragment.getRegToken(), mCode, this);
            fragment.showLoadingDialog();
        }

        @NonNull
        @Override
        protected DataManager.ConfirmDeleteCallback getCallHandler(@NonNull final DeleteAccountFragment fragment) {
            return new DataManager.ConfirmDeleteCallback() {
                @Override
                public void onSuccess() {
                    fragment.hideLoadingDialog();
                    // onDeleteSuccess logs out, finishes the activity and restarts at the splash
                    // screen.
                    fragment.onDeleteSuccess();
                }

                @Override
                public void onError(RequestError error) {
                    fragment.hideLoadingDialog();
                    // Empties the field; the watcher sees length 0 and does not submit.
                    fragment.codeEditText.setText(null);
                    fragment.showError(error);
                    // When attempts are exhausted the flow returns to the start, so a new code has
                    // to be requested. Any other error leaves the code field up so the user can
                    // try again.
                    if (error.getType() == RequestError.Type.ATTEMPTS_EXCEEDED) {
                        fragment.screenState = new DeleteAccountState();
                        fragment.screenState.showStage(fragment);
                    }
                }
            };
        }
    }


}
