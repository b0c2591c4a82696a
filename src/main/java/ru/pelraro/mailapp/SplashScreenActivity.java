package ru.pelraro.mailapp;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.ui.BaseMailActivity;

/**
 * The launcher screen. It also takes a signed-out account's login with the logout action.
 */
public class SplashScreenActivity extends BaseMailActivity {
    public static final String ACTION_LOGOUT = "ru.pelraro.mailapp.ACTION_LOGOUT";
    public static final String EXTRA_LOGIN = "login";

    public static Intent createIntent(Context context) {
        return new Intent(context, SplashScreenActivity.class);
    }

    /**
     * Opens the screen for the account that was signed out.
     */
    public static void start(Context context, String login) {
        context.startActivity(createIntent(context).setAction(ACTION_LOGOUT).putExtra(EXTRA_LOGIN, login));
    }
}
