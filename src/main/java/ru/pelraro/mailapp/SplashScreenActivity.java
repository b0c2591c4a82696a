package ru.pelraro.mailapp;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.WelcomeActivity;

/**
 * The app's start (the launcher): with a valid account it opens the main screen, else the welcome
 * screen, and routes the same way once that finished with OK (signed in, or registration left). A
 * sign-out (ACTION_LOGOUT) starts here again.
 */
public class SplashScreenActivity extends Activity {

    public static Intent createIntent(Context context) {
        return new Intent(context, SplashScreenActivity.class);
    }

    /**
     * Starts over after login was signed out: every screen of the task is closed.
     */
    public static void start(Context context, String login) {
        context.startActivity(createIntent(context).setAction("ru.pelraro.mailapp.ACTION_LOGOUT")
                .putExtra("account_login", login)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        route();
    }

    /**
     * With a valid account the main screen, else the welcome screen.
     */
    private void route() {
        if (hasValidAccount()) {
            openMainScreen();
        } else {
            startActivityForResult(new Intent(this, WelcomeActivity.class), RequestCode.CREATE_ACCOUNT.id());
        }
    }

    private boolean hasValidAccount() {
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(this);
        for (Account account : accountManager.getAccountsByType("park.exchange.client.app")) {
            if (!Authenticator.isAccountInvalid(accountManager, account)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            route();
        } else {
            finish();
        }
    }

    private void openMainScreen() {
        startActivity(new Intent(this, SlideStackActivity.class));
        finish();
    }
}
