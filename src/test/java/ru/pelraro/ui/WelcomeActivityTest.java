/*
 * Drives the sign-in screen against the local server from ServerRule. The screen walks from a
 * storage permission step through a contacts permission step to the add-account step, each held in
 * the fragment container. A right password stores the account, while a wrong or empty one does
 * not. Further tests cover the share offer, configuration-fed login suggestions, registration, a
 * Smart Lock connection failure and the cached background. startAtSignIn grants both permissions
 * first so the screen opens at the sign-in step. await polls on the main looper. ownConfigProvider
 * and holder are public so other screen tests can set the configuration the same way.
 */
package ru.pelraro.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import park.exchange.client.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.ServerRule;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.ui.fragments.ContactsPermissionFragment;
import ru.pelraro.ui.fragments.StoragePermissionFragment;
import ru.pelraro.ui.fragments.mailbox.AddAccountFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    private WelcomeActivity start(Intent intent) {
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    /**
     * Granting both permissions before launch is what makes the screen open directly at the
     * AddAccountFragment step.
     */
    private WelcomeActivity startAtSignIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        return start(new Intent(context, WelcomeActivity.class));
    }

    private static Fragment step(WelcomeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void signIn(WelcomeActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    /**
     * Runs the main thread's posts until the condition holds; the work behind it runs on executors.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition, fails with "timed out" after ten seconds, runs the main-thread
        // posts, and sleeps 10 ms to let executor work progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void permissionStepsMoveOnAndARightPasswordStoresTheAccount() throws Exception {
        rule.server.addMailbox("a@b.ru", "secret");
        final WelcomeActivity activity = start(new Intent(context, WelcomeActivity.class));
        assertTrue(step(activity) instanceof StoragePermissionFragment);
        // The create-account link is hidden during the permission steps and appears at the sign-in
        // step.
        assertEquals(View.GONE, activity.findViewById(R.id.welcome_create_account_container).getVisibility());

        activity.findViewById(R.id.button_grand_permission).performClick();
        // Answers the screen's permission request as the system would: grant the permissions, then
        // report them granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step(activity) instanceof ContactsPermissionFragment);

        // Skipping the contacts step moves on without granting anything.
        activity.findViewById(R.id.button_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step(activity) instanceof AddAccountFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_create_account_container).getVisibility());
        assertEquals(context.getString(R.string.add_your_email), activity.getSupportActionBar().getTitle());

        signIn(activity, "a@b.ru", "secret");
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AccountManagerWrapper accounts = Authenticator.getAccountManagerWrapper(context);
        // The stored account has type "park.exchange.client.app", user data "type" of DEFAULT, and
        // a 36-character auth token.
        android.accounts.Account account = accounts.getAccountsByType("park.exchange.client.app")[0];
        assertEquals("a@b.ru", account.name);
        assertEquals("DEFAULT", accounts.getUserData(account, "type"));
        assertEquals(36, android.accounts.AccountManager.get(context).peekAuthToken(account, "ru.pelraro").length());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndAnEmptyFieldIsRefusedAtOnce() throws Exception {
        rule.server.addMailbox("a@b.ru", "secret");
        final WelcomeActivity activity = startAtSignIn();
        assertTrue(step(activity) instanceof AddAccountFragment);
        final TextView error = (TextView) activity.findViewById(R.id.sign_in_error);

        // An empty login or password sets an error on the field straight away. The pause and idle
        // then show the server's error text stays empty, so nothing was sent.
        signIn(activity, "", "secret");
        assertNotNull(((EditText) activity.findViewById(R.id.login)).getError());
        signIn(activity, "a@b.ru", "");
        assertNotNull(((EditText) activity.findViewById(R.id.password)).getError());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", error.getText().toString());

        // A wrong password shows the server's message, keeps the screen open and stores no
        // account.
        signIn(activity, "a@b.ru", "wrong");
        await(() -> error.getText().length() > 0);
        assertEquals("Wrong login or password", error.getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(0, Authenticator.getAccountManagerWrapper(context).getAccountsByType("park.exchange.client.app").length);
    }

    /**
     * A configuration provider of the test's own, out of reach of the start-up load.
     */
    public static ConfigProvider ownConfigProvider() {
        // Registering in the application's locator makes later ConfigProvider lookups return this
        // instance instead of the one loaded at start-up.
        ConfigProvider provider = new ConfigProvider();
        MailApplication.from(RuntimeEnvironment.getApplication()).getLocator().register(ConfigProvider.class, provider);
        return provider;
    }

    public static ConfigHolder holder(String json) throws Exception {
        ConfigHolder holder = new ConfigHolder();
        // Wraps the JSON as an OMICRON-type configuration.
        holder.put(ConfigurationType.OMICRON, new DTORawConfiguration(new JSONObject(json)));
        return holder;
    }

    @Test
    public void theShareOfferStaysOneOnRecreationAndItsSkipShowsTheSignIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        ActivityController<WelcomeActivity> screen = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(context, WelcomeActivity.class).putExtra("show_reg_share", true)).setup();
        // After recreation the share offer is still the current step. After its skip, no fragment
        // with the offer's tag is left and the sign-in step shows.
        WelcomeActivity activity = screen.recreate().get();
        assertEquals(context.getString(R.string.reg_share_title), activity.getSupportActionBar().getTitle());
        activity.findViewById(R.id.reg_share_skip_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("reg_share_fragment"));
        assertTrue(step(activity) instanceof AddAccountFragment);
    }

    @Test
    public void loginSuggestionsComeFromTheConfigurationWhenItLoads() throws Exception {
        ConfigProvider config = ownConfigProvider();
        WelcomeActivity activity = startAtSignIn();
        TextView suggestions = (TextView) activity.findViewById(R.id.login_suggestions);
        assertFalse(suggestions.isShown());

        // The configuration arrives after the screen is up; the suggestions then show, one per
        // line.
        config.setConfiguration(holder("{\"login_suggestions\": [\"me@b.ru\", \"me@c.ru\"]}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(suggestions.isShown());
        assertEquals("me@b.ru\nme@c.ru", suggestions.getText().toString());
    }

    @Test
    public void createAccountSendsTheRegistrationIntentAndItsEndClosesTheScreen() {
        WelcomeActivity activity = startAtSignIn();
        activity.findViewById(R.id.welcome_create_account_container).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("ru.pelraro.auth.REGISTRATION", sent.intent.getAction());
        assertEquals(context.getPackageName(), sent.intent.getPackage());
        assertEquals(RequestCode.CREATE_ACCOUNT.id(), sent.requestCode);

        // Even a cancelled registration closes the screen, and it reports RESULT_OK.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutPlayServicesSmartLockFailsToConnectAndSignInGoesOn() throws Exception {
        rule.server.addMailbox("a@b.ru", "secret");
        // The stored preference asks for a Smart Lock save. Without Play Services the screen logs
        // a connection failure, which the test waits for before signing in.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("save_to_smartlock_after_login", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        final WelcomeActivity activity = start(new Intent(context, WelcomeActivity.class)
                .putExtra("welcome_screen_account_key", "a@b.ru"));
        await(() -> ShadowLog.getLogsForTag("WelcomeActivity").stream()
                .anyMatch(log -> log.msg.equals("smartlock onConnectionFailed")));

        signIn(activity, "a@b.ru", "secret");
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theBackgroundFadesInOnceLoadedAndShowsAtOnceFromTheCacheAfterwards() throws Exception {
        final ImageView background = (ImageView) startAtSignIn().findViewById(R.id.picture_background);
        // The first load fades in through a TransitionDrawable. The second screen gets a plain
        // BitmapDrawable at once, from the cache.
        await(() -> background.getDrawable() != null);
        assertTrue(background.getDrawable() instanceof TransitionDrawable);

        ImageView again = (ImageView) start(new Intent(context, WelcomeActivity.class)).findViewById(R.id.picture_background);
        assertTrue(again.getDrawable() instanceof BitmapDrawable);
    }
}
