package ru.pelraro.ui.dialogs;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import park.exchange.client.app.R;
import mailserver.SessionRoutes;
import ru.pelraro.ServerRule;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.WelcomeActivity;
import ru.pelraro.ui.fragments.settings.Hub;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCredentialsDialogTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    private SlideStackActivity activity;

    @Before
    public void setUp() {
        // A plain provider with no configuration is registered before any activity starts.
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, new ConfigProvider());
        rule.signedIn("a@b.ru");
        rule.signedIn("c@d.ru");
        SessionRoutes.endSessions(rule.server, "a@b.ru");
    }

    /**
     * Each call builds a new main screen and replaces the activity field, so a second call in one
     * test works on a new activity.
     */
    private void pickRefusedAccountAndChoose(int action) throws Exception {
        activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        RecyclerView accounts = (RecyclerView) activity.findViewById(R.id.accounts_recycler);
        // Waits up to 200 rounds for a second row in the account list and for the unauthorized
        // mark. Each round sleeps 50 ms and advances the looper clock by 50 ms. A timeout does not
        // fail here.
        for (int i = 0; i < 200 && (accounts.findViewHolderForAdapterPosition(1) == null
                || !MailboxProfile.isUnauthorized("a@b.ru", activity.getAuthenticator())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        accounts.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ((UpdateCredentialsDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("update_credentials")).getDialog();
        assertEquals("a@b.ru has to sign in again",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ListView list = dialog.getListView();
        // The item index is also passed as the position and the id. Across the tests, 0 means sign
        // in again, 1 means disconnect and 2 means cancel.
        list.performItemClick(list.getAdapter().getView(action, null, list), action, action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disconnectSignsTheRefusedAccountOut() throws Exception {
        // Disconnect removes the local profile, starts the logout action and finishes the main
        // screen.
        pickRefusedAccountAndChoose(1);

        assertNull(CommonDataManager.from(activity).getMailboxProfile("a@b.ru"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.pelraro.mailapp.ACTION_LOGOUT", next.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStaysAndSigningInAgainClearsTheMark() throws Exception {
        pickRefusedAccountAndChoose(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("a@b.ru", CommonDataManager.from(activity).getActiveLogin());

        // Sign-in-again opens WelcomeActivity with the login in its account extra.
        pickRefusedAccountAndChoose(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("a@b.ru", next.getStringExtra("welcome_screen_account_key"));
        // Both permissions are granted before the welcome screen is built from that intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        ((EditText) welcome.findViewById(R.id.login)).setText("a@b.ru");
        ((EditText) welcome.findViewById(R.id.password)).setText("secret");
        welcome.findViewById(R.id.sign_in_button).performClick();
        // The welcome screen finishes after a successful sign-in, and after that the account is no
        // longer marked unauthorized.
        Hub.waitFor(welcome::isFinishing);
        assertFalse(MailboxProfile.isUnauthorized("a@b.ru", Authenticator.getAccountManagerWrapper(welcome)));
    }
}
