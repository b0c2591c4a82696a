/*
 * Tests where SplashScreenActivity routes at launch. With no account, it starts WelcomeActivity
 * for a result and reacts to that result; with a signed-in account, it starts SlideStackActivity.
 * A logout start for a removed account leads back to welcome. Results between these Robolectric
 * activities are handed over explicitly with receiveResult.
 */
package ru.pelraro.mailapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * The same MAIN and LAUNCHER intent a launcher tap sends.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
    }

    /**
     * Backing out of registration finishes the welcome screen with OK, which the system hands the
     * splash: with no account the welcome screen shows again, and back there closes the app.
     */
    @Test
    public void freshInstallOpensTheWelcomeScreenAgainAfterRegistrationIsLeft() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher()).setup().get();
        Intent welcome = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // On a fresh install, the create-account entry is visible.
        assertTrue(screen.findViewById(R.id.welcome_create_account_container).isShown());
        screen.findViewById(R.id.welcome_create_account_container).performClick();
        // The registration screen the click opened is cancelled. The welcome screen's resulting
        // code is then forwarded to the splash.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(splash).receiveResult(welcome, shadowOf(screen).getResultCode(), null);

        // With still no account, the splash starts the welcome screen again instead of finishing.
        welcome = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertFalse(splash.isFinishing());
        screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Back on the welcome screen returns a result that makes the splash finish.
        screen.onBackPressed();
        shadowOf(splash).receiveResult(welcome, shadowOf(screen).getResultCode(), null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInOpensTheMainScreenAndLogoutReturnsToWelcome() {
        rule.signedIn("anna@example.com");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher()).setup().get();
        // Signed in, the main screen is started directly rather than for a result.
        assertEquals(SlideStackActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // The account is removed first, so the relaunch below finds no account.
        accounts().removeAccount(new android.accounts.Account("anna@example.com", "park.exchange.client.app"));
        // start with a login produces an intent with the splash's logout action, which the next
        // launch uses.
        SplashScreenActivity.start(splash, "anna@example.com");
        Intent logout = shadowOf(splash).getNextStartedActivity();
        assertEquals("ru.pelraro.mailapp.ACTION_LOGOUT", logout.getAction());
        // Launching the splash with that logout intent, now without an account, goes back to the
        // welcome screen.
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class, logout).setup().get();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static ru.pelraro.auth.AccountManagerWrapper accounts() {
        return ru.pelraro.auth.Authenticator.getAccountManagerWrapper(RuntimeEnvironment.getApplication());
    }
}
