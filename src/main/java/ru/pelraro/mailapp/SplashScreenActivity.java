package ru.pelraro.mailapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The app's start: it opens the welcome screen or the main screen.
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
}
