package ru.pelraro.mailapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.ServerRule;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
    }

    @Test
    public void freshInstallOpensTheWelcomeScreenAndItsSignInTheMainScreen() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher()).setup().get();
        Intent welcome = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        shadowOf(splash).receiveResult(welcome, Activity.RESULT_OK, null);
        assertEquals(SlideStackActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInOpensTheMainScreenAndLogoutReturnsToWelcome() {
        rule.signedIn("anna@example.com");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher()).setup().get();
        assertEquals(SlideStackActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        accounts().removeAccount(new android.accounts.Account("anna@example.com", "park.exchange.client.app"));
        SplashScreenActivity.start(splash, "anna@example.com");
        Intent logout = shadowOf(splash).getNextStartedActivity();
        assertEquals("ru.pelraro.mailapp.ACTION_LOGOUT", logout.getAction());
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class, logout).setup().get();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static ru.pelraro.auth.AccountManagerWrapper accounts() {
        return ru.pelraro.auth.Authenticator.getAccountManagerWrapper(RuntimeEnvironment.getApplication());
    }
}
