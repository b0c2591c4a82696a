/*
 * Walks an account through a phone change by swapping fragments in the activity's content. On a
 * first start SendCodeEvent asks the DataManager to send a code for the login in "account_login";
 * its callback shows ConfirmPhoneFragment for the current phone, or toasts the error and closes.
 * The MailboxHost callbacks then advance the flow: onOldPhoneConfirmed shows ChangePhoneFragment,
 * onNewPhoneCodeSent shows ConfirmNewPhoneFragment, and onNewPhoneConfirmed toasts, sets RESULT_OK
 * and finishes. onAttemptsExceeded finishes with no result.
 */
package ru.pelraro.ui.settings;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import park.exchange.client.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.RequestError;
import ru.pelraro.ui.AccessFragment;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.fragments.mailbox.MailboxHost;
import ru.pelraro.ui.fragments.settings.ChangePhoneFragment;
import ru.pelraro.ui.fragments.settings.ConfirmNewPhoneFragment;
import ru.pelraro.ui.fragments.settings.ConfirmPhoneFragment;
import ru.pelraro.utils.PhoneUtils;

/**
 * Changes the phone of the account the intent names ("account_login"): a code to the current
 * phone confirms the user owns it, then the new number gets its own code; the right one makes it
 * the account's phone.
 */
public class AccountPhoneSettingsActivity extends BaseMailActivity implements MailboxHost {

    /**
     * The only extra the screen reads; the login names the account for both the code request and
     * the phone lookup.
     */
    public static Intent createIntent(Context context, String login) {
        return new Intent(context, AccountPhoneSettingsActivity.class).putExtra("account_login", login);
    }

    /**
     * The account's phone as the app keeps it (normalized); "" when it has none.
     */
    public static String getAccountPhone(Context context, String login) {
        // Reads the "phone_number" user data of the account with this login under the app's
        // account type.
        return PhoneUtils.normalizePhone(MailApplication.from(context).getAccountManagerWrapper()
                .getUserData(new Account(login, "park.exchange.client.app"), "phone_number"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the shown fragment is restored, so no second code is requested.
        if (savedInstanceState == null) {
            performAccessEvent(new SendCodeEvent(getAccessFragment()));
        }
    }

    private String getLogin() {
        return getIntent().getStringExtra("account_login");
    }

    private void show(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // Allowing state loss lets a server callback that arrives after the state was saved still
        // switch fragments instead of throwing; such a switch may be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    /**
     * The argument keys both code screens get: the number the code went to, the registration
     * token, the code's digit count and the waitSeconds the server returned.
     */
    private static Bundle codeArguments(String phone, String regToken, int length, int waitSeconds) {
        Bundle args = new Bundle();
        args.putString("phone", phone);
        args.putString("reg_token", regToken);
        args.putInt("code_length", length);
        args.putInt("wait_seconds", waitSeconds);
        return args;
    }

    @Override
    public void onOldPhoneConfirmed(String loginId) {
        Bundle args = new Bundle();
        // The token from confirming the old phone is passed on under "reg_token_check".
        args.putString("reg_token_check", loginId);
        show(new ChangePhoneFragment(), args);
    }

    @Override
    public void onNewPhoneCodeSent(String checkToken, String regToken, int length, int waitSeconds, String phone) {
        show(new ConfirmNewPhoneFragment(), codeArguments(phone, regToken, length, waitSeconds));
    }

    @Override
    public void onNewPhoneConfirmed(String phone) {
        Toast.makeText(this, getString(R.string.phone_changed, phone), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onAttemptsExceeded() {
        finish();
    }

    /**
     * Sends the first code, to the current phone; a refusal is told and closes the screen.
     */
    static class SendCodeEvent extends FragmentAccessEvent<AccessFragment, DataManager.PhoneCodeCallback> {
        private static final long serialVersionUID = -1984005478213371402L;

        SendCodeEvent(AccessFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            AccountPhoneSettingsActivity host = (AccountPhoneSettingsActivity) getOwnerOrThrow().getActivity();
            getDataManagerOrThrow().requestPhoneCode(handler, host.getLogin(), this);
        }

        @NonNull
        @Override
        protected DataManager.PhoneCodeCallback getCallHandler(@NonNull AccessFragment owner) {
            final AccountPhoneSettingsActivity host = (AccountPhoneSettingsActivity) owner.getActivity();
            return new DataManager.PhoneCodeCallback() {
                @Override
                public void onCodeSent(String regToken, int length, int waitSeconds) {
                    // The first code goes to the current phone, so the confirm screen shows the
                    // stored normalized number, not a typed one.
                    host.show(new ConfirmPhoneFragment(), codeArguments(getAccountPhone(host, host.getLogin()), regToken, length, waitSeconds));
                }

                @Override
                public void onError(RequestError error) {
                    // A refusal ends the flow: its message is shown and the screen closes without
                    // setting a result.
                    Toast.makeText(host, error.getMessageResId(), Toast.LENGTH_LONG).show();
                    host.finish();
                }
            };
        }
    }
}
