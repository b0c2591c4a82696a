/*
 * Checks the login and password fields, then runs a LoginCommand with the application context and
 * gets its result on the main thread in a SignInCallback. On success, the callback stores the
 * account and its token through the account manager and makes its profile the active one; then, if
 * the screen is still shown, it answers the account manager's request and closes the screen. A
 * refusal, a failure or an error shows a message on the screen, if the screen is still shown.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;

import java.lang.ref.WeakReference;

import park.exchange.client.app.R;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.cmd.server.LoginCommand;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.network.NetworkCommand;

/**
 * Sign-in with a login and password. A right password stores the account on the phone, makes it
 * the active one and closes the screen with RESULT_OK; a refusal shows the server's message.
 */
public class AddAccountFragment extends BaseMailFragment {
    private EditText loginView;
    private EditText passwordView;
    private TextView errorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_account_fragment, container, false);
        loginView = (EditText) view.findViewById(R.id.login);
        passwordView = (EditText) view.findViewById(R.id.password);
        errorView = (TextView) view.findViewById(R.id.sign_in_error);
        view.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        return view;
    }

    /**
     * The login is trimmed but the password is not, so spaces around a password are sent as typed.
     */
    private void signIn() {
        String login = loginView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // Clears the last server message before the new attempt.
        errorView.setText(null);
        // Only one field error shows at a time: the empty login is checked first, and the password
        // only when the login has text.
        if (login.isEmpty()) {
            loginView.setError(getString(R.string.login_empty));
        } else if (password.isEmpty()) {
            passwordView.setError(getString(R.string.password_empty));
        } else {
            // The application context is used, so the running command does not hold this screen's
            // activity.
            Context context = getContext().getApplicationContext();
            new LoginCommand(context, new LoginCommand.Params(login, password))
                    .execute(ArbiterProvider.getArbiter(context))
                    .observe(MailboxCommandHost.mainThread(), new SignInCallback(this, login, password));
        }
    }

    /**
     * An account manager's request that opened the sign-in (its response in the intent) hears of
     * the account.
     */
    private void onSignedIn(String login) {
        AccountAuthenticatorResponse response = getActivity().getIntent()
                .getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // With no response in the intent, as when the screen was opened from inside the app, only
        // the activity's result is set.
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, login);
            // The same account type string that SignInCallback uses for the stored account.
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "park.exchange.client.app");
            response.onResult(result);
        }
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private void onRefused(String message) {
        errorView.setText(message);
    }

    /**
     * Stores the account whether or not the screen is still there; tells the screen if it is.
     */
    private static class SignInCallback implements ObservableCommand.ResultCallback<CommandStatus<?>> {
        /**
         * A weak reference, so a pending sign-in does not keep a closed screen in memory.
         */
        private final WeakReference<AddAccountFragment> fragmentRef;
        private final Context context;
        private final String login;
        private final String password;

        SignInCallback(AddAccountFragment fragment, String login, String password) {
            this.fragmentRef = new WeakReference<>(fragment);
            // The application context is taken now, while the fragment is attached, so the account
            // can be stored after the screen is gone.
            this.context = fragment.getContext().getApplicationContext();
            this.login = login;
            this.password = password;
        }

        @Override
        public void onDone(CommandStatus<?> status) {
            if (ServerCommand.statusOK(status)) {
                Account account = new Account(login, "park.exchange.client.app");
                AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context);
                // The password is stored with the account, the type is set to DEFAULT and the
                // token from the answer is stored; setting key_unauthorized to null clears that
                // mark.
                accountManager.addAccountExplicitly(account, password, null);
                accountManager.setUserData(account, "type", Authenticator.Type.DEFAULT.name());
                // On success the answer's data is cast to a String and stored as the token.
                accountManager.setAuthToken(account, "ru.pelraro", (String) status.getData());
                accountManager.setUserData(account, "key_unauthorized", null);
                // The active profile is the one looked up by the login, and it is set only after
                // the account and its token are stored.
                CommonDataManager.from(context).setActiveProfile(CommonDataManager.from(context).getMailboxProfile(login));
                AddAccountFragment fragment = getFragment();
                if (fragment != null) {
                    fragment.onSignedIn(login);
                }
            } else {
                refused(serverMessage(status));
            }
        }

        /**
         * The server's own message when the answer has one.
         */
        private String serverMessage(CommandStatus<?> status) {
            if (status.getData() instanceof NetworkCommand.Response) {
                try {
                    // The JSON's "error" field is read; a missing field or a body that is not JSON
                    // falls back to the generic message.
                    return ((NetworkCommand.Response) status.getData()).getJson().getString("error");
                } catch (JSONException e) {
                    return context.getString(R.string.sign_in_failed);
                }
            }
            return context.getString(R.string.sign_in_failed);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
            refused(context.getString(R.string.sign_in_failed));
        }

        private void refused(String message) {
            AddAccountFragment fragment = getFragment();
            if (fragment != null) {
                fragment.onRefused(message);
            }
        }

        private AddAccountFragment getFragment() {
            AddAccountFragment fragment = fragmentRef.get();
            // Gives null when the fragment has been collected or is no longer added, so neither
            // success nor refusal touches a screen that has left.
            return fragment != null && fragment.isAdded() ? fragment : null;
        }
    }
}
