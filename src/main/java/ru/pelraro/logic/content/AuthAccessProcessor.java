/*
 * Resolves denied mailbox access by running account manager flows for a host activity. With no
 * profile it starts the add-account flow. With a profile it first tells the host's listeners which
 * login is being resolved, then invalidates the account and requests a new auth token. Each flow
 * keeps its callback in a field that also marks the flow as running, so repeated denials do not
 * start a second one. When the flow ends, the callback clears that field, then retries access on a
 * result, or cancels access and finishes the activity on cancel or failure.
 */
package ru.pelraro.logic.content;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.regex.Pattern;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.ui.BaseMailActivity;

public class AuthAccessProcessor extends AccessProcessor<AuthAccessProcessor.AuthAccessHost> {

    private static final long serialVersionUID = -3440242053900288598L;

    /**
     * Non-null while a token request is pending. It is transient, so it is not serialized with the
     * processor.
     */
    private transient AccountManagerCallback<Bundle> authorizeCallback;
    private transient AccountManagerCallback<Bundle> addAccountCallback;

    public void onAuthAccessDenied(AccessCallBack cb, MailboxProfile profile) {
        // The callback is registered before any flow starts, so it takes part in whatever retry or
        // cancel follows.
        addAccessCallback(cb);
        AuthAccessHost host = getHost();
        if (profile == null) {
            addAccount();
        } else {
            if (!host.isFinishing()) {
                // A new authorization starts only when hasPendingActions reports none; otherwise
                // cb waits with the callbacks already registered.
                if (!hasPendingActions()) {
                    authorize(profile);
                }
            }
        }
    }

    private void addAccount() {
        if (addAccountCallback == null) {
            addAccountCallback = new AddAccountCallback();
            // The add-account result is delivered on the main looper.
            getHost().getAuthenticator().addAccount("park.exchange.client.app", "ru.pelraro", null, null, getHost().getActivity(), addAccountCallback, new Handler(Looper.getMainLooper()));
        }
    }

    private void authorize(MailboxProfile profile) {
        if (authorizeCallback == null) {
            notifyListeners(profile.getLogin());
            authorizeCallback = new AuthorizeCallback();
            Account account = new Account(profile.getLogin(), "park.exchange.client.app");
            AccountManagerWrapper accountManager = getHost().getAuthenticator();
            accountManager.invalidateAccount(account);
            Bundle options = new Bundle();
            options.putString("mailru_accountType", profile.getType().toString());
            Pattern pattern = ConfigProvider.from(getHost().getActivity()).getConfiguration().getAccountPattern();
            new Authenticator.OptionsBuilder(options).setAccountPattern(pattern);
            accountManager.getAuthToken(account, "ru.pelraro", options, getHost().getActivity(), authorizeCallback, null);
        }
    }

    private void notifyListeners(String login) {
        BaseMailActivity activity = getHost().getActivity();
        for (AccountResolvedListener listener : getHost().getListeners()) {
            listener.onAccountResolved(login, activity);
        }
    }

    @Override
    protected boolean cancelAccess() {
        boolean cancelResult = super.cancelAccess();
        // The activity is finished after the base cancel, and only while a host is still attached.
        if (getHost() != null) {
            getHost().getActivity().finish();
        }
        return cancelResult;
    }

    @Override
    protected boolean isStateGoodEnoughForProblemResolve() {
        // Problem resolution additionally requires the host to be resumed and not finishing.
        return super.isStateGoodEnoughForProblemResolve() && getHost().isResumed() && !getHost().isFinishing();
    }

    private abstract class AccountCallback implements AccountManagerCallback<Bundle> {
        abstract void clearCallback();

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // The handler reads the future and reports through one of three methods. Each one
            // clears the callback field first, so a later denial can start a new flow.
            new ru.pelraro.logic.sync.AuthResultHandler(future) {

                @Override
                public void onResult(String errorMessage) {
                    clearCallback();
                    // Any result, including one with an error message, leads to a retry.
                    retryAccess();
                }

                @Override
                public void onCancelled() {
                    clearCallback();
                    cancelAccess();
                }

                @Override
                public void onFailed() {
                    clearCallback();
                    cancelAccess();
                }
            };
        }
    }

    public interface AccountResolvedListener {
        void onAccountResolved(String login, Context context);
    }

    private class AuthorizeCallback extends AccountCallback {
        @Override
        void clearCallback() {
            authorizeCallback = null;
        }
    }

    private class AddAccountCallback extends AccountCallback {
        @Override
        void clearCallback() {
            addAccountCallback = null;
        }
    }

    public interface AuthAccessHost {
        BaseMailActivity getActivity();

        AccountManagerWrapper getAuthenticator();

        boolean isFinishing();

        boolean isResumed();

        Collection<AccountResolvedListener> getListeners();
    }

}
