/*
 * Base fragment for phone-related account screens, with shared helpers for subclasses. It reads
 * the account login from the activity's intent and the phone from the fragment arguments, and
 * fills the email, optional name and avatar views from AccountManager user data. It also shows and
 * hides a loading dialog, checks the network, and reports errors. reportPhoneError shows the error
 * to the user and logs an analytics event only while the fragment is added. The MailboxHost is
 * looked up on attach and cleared on detach.
 */
package ru.pelraro.ui.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.RequestError;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;
import ru.pelraro.ui.fragments.mailbox.MailboxHost;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.ActivityHelper;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.widget.PhoneEditor;

public class AccountPhoneFragment extends BaseMailFragment {

    /**
     * Non-null only between showProgress and hideProgress; hideProgress sets it back to null, so a
     * second hideProgress call does nothing.
     */
    protected LoadingDialog progressDialog;

    /**
     * Set from the activity in onAttach and nulled in onDetach, so getMailboxHost returns null
     * while the fragment is detached.
     */
    private MailboxHost host;

    private DataManager dataManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = ActivityHelper.findImplementation(activity, MailboxHost.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    protected String getAccountLogin() {
        // Comes from the host activity's intent rather than the arguments, so this needs the
        // fragment to be attached.
        return getActivity().getIntent().getStringExtra("account_login");
    }

    protected String getPhone() {
        return getArguments().getString("phone");
    }

    protected String getMaskedPhone() {
        // TextUtils.isEmpty treats null and "" the same, so a missing argument and an empty phone
        // both take the default-phone branch.
        if (TextUtils.isEmpty(getPhone())) {
            // no phone passed: mask the whole default value
            String phone = PhoneEditor.getDefaultPhone();
            return PhoneEditor.maskDigits(phone, phone.length(), '*');
        } else {
            return PhoneEditor.maskDigits(getPhone(), 4, '*');
        }
    }

    protected void bindAccountInfo(View contentView) {
        TextView accountLoginView = (TextView) contentView.findViewById(R.id.account_email);
        accountLoginView.setText(getAccountLogin());
        TextView accountNameView = (TextView) contentView.findViewById(R.id.account_name);
        // The name view is optional in the layout; without it only the login is shown.
        if (accountNameView != null) {
            String fullName = getFullName(getAccountLogin());
            if (TextUtils.isEmpty(fullName)) {
                accountNameView.setVisibility(View.GONE);
            } else {
                accountNameView.setText(fullName);
                accountNameView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Joins the stored first and last names; for example, first "Ann" with no last name gives "Ann
     * " and then "Ann" after trim.
     */
    private String getFullName(String account) {
        Account android_account = new Account(account, "park.exchange.client.app");
        AccountManager accountManager = AccountManager.get(getActivity().getApplicationContext());
        String firstName = accountManager.getUserData(android_account, "account_key_first_name");
        String lastName = accountManager.getUserData(android_account, "account_key_last_name");

        // trim drops the joining space when a name part is missing or empty. When both parts are
        // missing this returns an empty string, which hides the name view.
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    protected void loadAvatar(View contentView) {
        AccountManager accountManager = AccountManager.get(getActivity().getApplicationContext());
        String account = getAccountLogin();
        Account android_account = new Account(account, "park.exchange.client.app");
        // Only the first name is passed to the avatar loader as the sender name, not the full name
        // built by getFullName.
        String senderName = accountManager.getUserData(android_account, "account_key_first_name");

        ImageLoaderRepository imageLoaderRepository = Locator.from(getActivity()).locate(ImageLoaderRepository.class);
        ImageView avatarView = (ImageView) contentView.findViewById(R.id.account_avatar);
        imageLoaderRepository.getAvatar(account).loadAvatar(avatarView, senderName, getActivity());
    }

    /**
     * Returns true with no side effect when a network is available. Otherwise it shows the given
     * string resource as an error and returns false, so a caller can guard a request with a single
     * if.
     */
    protected boolean checkConnectionOrReport(int errorMessage) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            return true;
        }

        ErrorReporter.from(getContext())
                .error()
                .withMessage(getString(errorMessage)).show();
        return false;
    }

    protected void showRequestError(RequestError error) {
        // Sends request failures through reportPhoneError, so they get both the on-screen message
        // and the analytics event.
        reportPhoneError(error.getMessageResId(), error.getDescription());
    }

    @Analytics
    public void reportPhoneError(int errorMessage, String errorString) {
        ErrorReporter.from(getContext())
                .error()
                .withMessage(getString(errorMessage)).show();
        // If the fragment is not added, a DetachedAnalyticsContext is chosen, and the instanceof
        // check below then skips tracking.
        ContextWrapper context = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        Map<String, String> parameters = new LinkedHashMap<>();
        // String.valueOf turns a null description into the text "null" instead of failing.
        parameters.put("Error", String.valueOf(errorString));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("PhoneNumber_Error", parameters);
        }
    }

    protected void showProgress() {
        // Opens a new dialog with no title and the loading text; hideProgress is the matching call
        // that closes it.
        progressDialog = LoadingDialog.create(getActivity(), null, getString(R.string.loading));
        progressDialog.show();
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public MailboxHost getMailboxHost() {
        return host;
    }
}
