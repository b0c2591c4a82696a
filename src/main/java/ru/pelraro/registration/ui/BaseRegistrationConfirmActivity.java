package ru.pelraro.registration.ui;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.cmd.server.LoginCommand;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.logic.navigation.restoreauth.ReturnParamsStorage;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.registration.RegFlowAnalytics;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.WelcomeActivity;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * Base of the registration screens, whose steps show in fragment_container. It keeps the progress
 * dialog, signs a registered account in and stores it on the phone, and ends the registration:
 * RESULT_OK to the welcome screen, which opened it, and a new welcome screen offering to tell
 * friends (show_reg_share). An ended registration is no longer offered to be resumed.
 */
public abstract class BaseRegistrationConfirmActivity extends BaseMailActivity {
    private ProgressDialog progressDialog;
    private boolean registered;

    /**
     * The registered account is stored; the form finishes the registration.
     */
    protected abstract void onAccountSignedIn();

    public void showProgress(String message) {
        dismissProgress();
        progressDialog = ProgressDialog.show(this, "", message, true, false);
    }

    /**
     * A progress with a cancel button, which updateProgress moves.
     */
    public void showProgress(String title, String message, String cancelText, DialogInterface.OnClickListener onCancel) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, onCancel);
        progressDialog.show();
    }

    public void updateProgress(long progress, long total) {
        if (progressDialog != null && total > 0) {
            progressDialog.setProgress((int) (progress * progressDialog.getMax() / total));
        }
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Signs the new account in with its password and stores it on the phone, of the type given.
     */
    public void onAccountRegistered(String password, AccountData accountData, String accountType, RegFlowAnalytics flow) {
        Context context = getApplicationContext();
        new LoginCommand(context, new LoginCommand.Params(accountData.getEmail(), password))
                .execute(ArbiterProvider.getArbiter(context))
                .observe(MailboxCommandHost.mainThread(), new SignInCallback(this, accountData.getEmail(), password, accountType));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Flow", flow.name());
        AnalyticsTracker.from(this).trackEvent("Registration_Success", params);
    }

    public void finishRegistration() {
        dismissProgress();
        registered = true;
        Intent result = new Intent();
        Fragment form = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (form instanceof AbstractRegistrationFragment) {
            ((AbstractRegistrationFragment) form).putExtrasInConfirmationIntent(result);
        }
        setResult(RESULT_OK, result);
        startActivity(new Intent(this, WelcomeActivity.class).putExtra("show_reg_share", true));
        finish();
    }

    /**
     * The form saves itself as it pauses; once the registration ended that save is dropped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (registered) {
            new ReturnParamsStorage(this).clear();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    private void onSignInRefused() {
        dismissProgress();
        ErrorReporter.from(this).error().withMessage(getString(R.string.sign_in_failed)).show();
    }

    /**
     * Stores the account whether or not the screen is still there; tells the screen if it is.
     */
    private static class SignInCallback implements ObservableCommand.ResultCallback<CommandStatus<?>> {
        private final WeakReference<BaseRegistrationConfirmActivity> activityRef;
        private final Context context;
        private final String login;
        private final String password;
        private final String accountType;

        SignInCallback(BaseRegistrationConfirmActivity activity, String login, String password, String accountType) {
            this.activityRef = new WeakReference<>(activity);
            this.context = activity.getApplicationContext();
            this.login = login;
            this.password = password;
            this.accountType = accountType;
        }

        @Override
        public void onDone(CommandStatus<?> status) {
            BaseRegistrationConfirmActivity activity = activityRef.get();
            if (ServerCommand.statusOK(status)) {
                Account account = new Account(login, "park.exchange.client.app");
                AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context);
                accountManager.addAccountExplicitly(account, password, null);
                accountManager.setUserData(account, "type", accountType);
                accountManager.setAuthToken(account, "ru.pelraro", (String) status.getData());
                if (activity != null && !activity.isFinishing()) {
                    activity.onAccountSignedIn();
                }
            } else if (activity != null) {
                activity.onSignInRefused();
            }
        }
    }
}
