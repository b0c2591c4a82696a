package ru.pelraro.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mailserver.FolderEditRoutes;
import mailserver.FolderRoutes;
import mailserver.MailRoutes;
import mailserver.SessionRoutes;
import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.FolderItemModel;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.ui.fragments.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideStackActivityTest {
    /**
     * Id of the folder group named in the configuration; one test adds a protected folder with
     * this id.
     */
    private static final long SOCIALS = 500011L;

    @Rule
    public final ServerRule rule = new ServerRule();
    /**
     * Kept so a test can hand the screen a new intent and cycle pause and resume on the same
     * instance.
     */
    private ActivityController<SlideStackActivity> controller;
    private SlideStackActivity activity;

    /**
     * The configuration turns the Social networks group on and reaches the screen on each resume;
     * its provider is the test's own, out of the reach of the app's own load at start-up.
     */
    @Before
    public void setUp() throws Exception {
        // Set before any screen starts, so the first screen in every test sees this configuration.
        WelcomeActivityTest.ownConfigProvider().setConfiguration(
                WelcomeActivityTest.holder("{\"meta_threads\": {\"enabled_folders\": [" + SOCIALS + "]}}"));
        rule.signedIn("a@b.ru");
        // The tests expect "Hello" at the top of the inbox list, and an inbox unread count of 2.
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "x@y.ru", "Hello", "The whole text", 1);
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "x@y.ru", "Older", "Hi", 0);
        MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.SPAM, "s@y.ru", "Buy", "Now", 3);
    }

    /**
     * Returns only once the mail list has a row, so each test begins with the first folder loaded.
     */
    private SlideStackActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(SlideStackActivity.class, intent).setup();
        activity = controller.get();
        waitFor(() -> mails().getAdapter().getCount() > 0);
        return activity;
    }

    private SlideStackActivity start() throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), SlideStackActivity.class));
    }

    /**
     * Robolectric draws no frames: each step runs the drawer's frame work (its slide) itself.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 200 rounds (about ten seconds) without failing; callers assert
        // afterwards. The real sleep lets background work finish, and idleFor runs the main-thread
        // posts due in that time.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The guard lets waitFor run before any screen has been stored.
            if (activity != null) {
                activity.findViewById(R.id.drawer_layout).computeScroll();
            }
        }
    }

    private ListView mails() {
        return (ListView) activity.findViewById(R.id.mail_list);
    }

    private String subject(int position) {
        // Yields null while the list is shorter than the position. This lets the
        // "x".equals(subject(0)) checks stay false during loading instead of throwing.
        return mails().getAdapter().getCount() <= position ? null
                : ((HeaderInfo) mails().getAdapter().getItem(position)).getSubject();
    }

    private ListView folders() {
        return (ListView) activity.findViewById(R.id.folder_list);
    }

    /**
     * Walks every adapter row and skips rows that are not FolderItemModel. It returns -1 when the
     * id is absent; callers wait for a position above zero.
     */
    private int folderPosition(long id) {
        for (int i = 0; i < folders().getAdapter().getCount(); i++) {
            Object item = folders().getAdapter().getItem(i);
            if (item instanceof FolderItemModel && ((FolderItemModel) item).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    private String folderText(long id, int viewId) {
        // The row is built fresh from the adapter, so its text can be read whether or not the list
        // has laid that row out.
        View row = folders().getAdapter().getView(folderPosition(id), null, folders());
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private void click(ListView list, int position) {
        // The row view is built for the click itself, with the position also passed as the item
        // id. Idling runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the toolbar's first ImageButton child as its navigation button and fails the test if
     * there is none.
     */
    private View navigationButton() {
        CustomToolbar toolbar = (CustomToolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    private int navigationIcon() {
        // Reads the drawable resource the icon was made from, so tests can tell the menu icon from
        // the up arrow.
        return shadowOf(((CustomToolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId();
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Opens the drawer and waits until the folder row exists and the drawer is open. It then taps
     * the folder and waits for the drawer to close.
     */
    private void pick(long folder) throws Exception {
        navigationButton().performClick();
        waitFor(() -> folderPosition(folder) > 0 && drawerOpen());
        assertTrue(drawerOpen());
        click(folders(), folderPosition(folder));
        waitFor(() -> !drawerOpen());
    }

    private void back() {
        // Idling lets the back press's posted work run before the caller looks.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerShowsTheAccountAndFoldersAndAPickedFolderFillsTheList() throws Exception {
        start();
        assertEquals("Hello", subject(0));
        assertEquals(R.drawable.ic_menu, navigationIcon());

        // Picking a folder also fills the drawer header and unread counts: 2 for inbox and 1 for
        // spam, as seeded in setUp.
        pick(MailRoutes.SPAM);
        assertEquals("a@b.ru", ((TextView) activity.findViewById(R.id.current_account_login)).getText().toString());
        assertEquals("2", folderText(MailRoutes.INBOX, R.id.folder_unread));
        assertEquals("1", folderText(MailRoutes.SPAM, R.id.folder_unread));
        waitFor(() -> "Buy".equals(subject(0)) && !drawerOpen());
        assertFalse(drawerOpen());
        assertEquals(1, mails().getAdapter().getCount());
        assertEquals("Spam", activity.getTitle().toString());

        // With the default settings the restore label stays hidden; the restore-link test shows it
        // through the settings configuration.
        assertEquals(View.GONE, activity.findViewById(R.id.restore_key_label).getVisibility());
        activity.findViewById(R.id.open_settings_screen_btn).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedMessageOpensOverTheListAndBackReturnsToIt() throws Exception {
        start();
        // The body arrives later than the tap, so the test waits for it.
        click(mails(), 0);
        TextView body = (TextView) activity.findViewById(R.id.mail_view_body);
        waitFor(() -> body.getText().length() > 0);

        assertEquals("The whole text", body.getText().toString());
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.mail_view_subject)).getText().toString());
        assertEquals("From: x@y.ru", ((TextView) activity.findViewById(R.id.mail_view_from)).getText().toString());
        // The message view replaces the list. Back brings the list back and hides the message
        // container without finishing the screen.
        assertEquals(View.GONE, mails().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_reply).getVisibility());

        back();
        assertEquals(View.VISIBLE, mails().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mail_view_fragment_container).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backLeadsFromAMessageToItsFolderThenToTheInboxAndFromTheInboxOut() throws Exception {
        start();
        pick(MailRoutes.SPAM);
        waitFor(() -> "Buy".equals(subject(0)));
        click(mails(), 0);
        assertEquals(View.GONE, mails().getVisibility());
        back();
        assertEquals(View.VISIBLE, mails().getVisibility());
        assertEquals("Buy", subject(0));

        // Back from a folder other than inbox returns to inbox; only back from inbox finishes the
        // screen.
        back();
        waitFor(() -> "Hello".equals(subject(0)));
        assertEquals(MailRoutes.INBOX, CommonDataManager.from(activity).getCurrentFolderId());
        assertFalse(activity.isFinishing());

        back();
        assertTrue(activity.isFinishing());
    }

    /**
     * The group's row sends the meta-thread intent to the screen, which the system hands it anew;
     * left and shown again, the screen hears the configuration again.
     */
    @Test
    public void theMetaThreadRowShowsItsFolderWithAnUpArrowThatLeadsToTheInbox() throws Exception {
        // With this folder and one message in it, the group first shows as a single row titled "1
        // message".
        FolderRoutes.addProtectedFolder(rule.server, "a@b.ru", SOCIALS, "Social networks", null);
        MailRoutes.addMessage(rule.server, "a@b.ru", SOCIALS, "net@y.ru", "Friend request", "Hi", 5);
        start();
        waitFor(() -> "1 message".equals(subject(0)));
        click(mails(), 0);
        // getNextStartedActivity takes the intent the row sent off Robolectric's queue. The
        // controller then delivers it as a new intent and cycles pause and resume.
        controller.newIntent(shadowOf(activity).getNextStartedActivity()).pause().resume();
        waitFor(() -> "Friend request".equals(subject(0)));

        assertEquals("Friend request", subject(0));
        assertTrue(activity.isMetaThreadsMode());
        assertEquals(R.drawable.ic_action_up_normal, navigationIcon());

        // In meta-thread mode the navigation button leads back to inbox instead of opening the
        // drawer.
        navigationButton().performClick();
        waitFor(() -> "Hello".equals(subject(0)));
        assertFalse(activity.isMetaThreadsMode());
        assertFalse(drawerOpen());
        assertEquals(R.drawable.ic_menu, navigationIcon());
    }

    /**
     * Plays the system, which Robolectric leaves out: binds the authenticator that the manifest
     * declares and asks it; the answers (the first, then the sign-in's) come to the list.
     */
    private static List<Bundle> ask(Question question) throws Exception {
        // Grants the permissions the authenticator flow checks. It then resolves the service in
        // the app package that answers the authenticator intent, creates it by class name and
        // binds it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage("park.exchange.client.app");
        Service service = Robolectric.setupService(Class.forName(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(bind, 0).serviceInfo.name).asSubclass(Service.class));
        List<Bundle> answers = new ArrayList<>();
        // The returned list is live: the first answer comes during the call, and a sign-in it
        // starts adds a later answer. Errors and continuations are dropped, so a failed call
        // leaves the list short.
        question.ask(IAccountAuthenticator.Stub.asInterface(service.onBind(bind)), new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answers.add(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        return answers;
    }

    /**
     * Lets the lambdas call authenticator methods that throw RemoteException.
     */
    private interface Question {
        void ask(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    /**
     * Starts the sign-in that the authenticator answered with, as the system does, and signs in.
     */
    private void signIn(Bundle answer, String login) throws Exception {
        // The intent the authenticator returned under KEY_INTENT becomes the sign-in screen's
        // launch intent.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                (Intent) answer.getParcelable(AccountManager.KEY_INTENT)).setup().get();
        ((EditText) welcome.findViewById(R.id.login)).setText(login);
        ((EditText) welcome.findViewById(R.id.password)).setText("secret");
        welcome.findViewById(R.id.sign_in_button).performClick();
        // The sign-in screen finishes once the account is stored; that is when the authenticator's
        // second answer has arrived.
        waitFor(welcome::isFinishing);
    }

    @Test
    public void plusSignsInAnotherMailboxWhichTheDrawerListsAndPicks() throws Exception {
        // A second mailbox on the server with its own message, so a switch between the two
        // accounts shows in the list.
        rule.server.addMailbox("c@d.ru", "secret");
        MailRoutes.addMessage(rule.server, "c@d.ru", MailRoutes.INBOX, "z@y.ru", "For C", "Text", 7);
        start();
        assertEquals("Hello", subject(0));

        navigationButton().performClick();
        // The button starts the add-account request. The test then calls addAccount itself, as the
        // system would.
        activity.findViewById(R.id.request_add_acc_btn).performClick();
        List<Bundle> answers = ask((authenticator, response) ->
                authenticator.addAccount(response, "park.exchange.client.app", "ru.pelraro", null, null));
        // answers.get(1) is the answer delivered after the sign-in completed.
        signIn(answers.get(0), "c@d.ru");
        assertEquals("c@d.ru", answers.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));

        waitFor(() -> "For C".equals(subject(0)));
        assertEquals(1, mails().getAdapter().getCount());

        RecyclerView accounts = (RecyclerView) activity.findViewById(R.id.accounts_recycler);
        waitFor(() -> accounts.getAdapter().getItemCount() == 2 && accounts.findViewHolderForAdapterPosition(0) != null);
        accounts.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> "Hello".equals(subject(0)));
        assertEquals("a@b.ru", ((TextView) activity.findViewById(R.id.current_account_login)).getText().toString());
    }

    @Test
    public void aSessionEndedElsewhereAsksTheSignInAgainThroughTheAuthenticator() throws Exception {
        // With its sessions ended, the screen's first requests fail. The test waits until the
        // stored token for the account is cleared.
        SessionRoutes.endSessions(rule.server, "a@b.ru");
        Account account = new Account("a@b.ru", "park.exchange.client.app");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // Built without start(), because the mail list never fills with the session gone.
        activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        waitFor(() -> accountManager.peekAuthToken(account, "ru.pelraro") == null);
        assertTrue(MailboxProfile.isUnauthorized("a@b.ru", activity.getAuthenticator()));

        // For an unauthorized account, getAuthToken answers with a sign-in intent that names the
        // account in an extra.
        List<Bundle> answers = ask((authenticator, response) -> authenticator.getAuthToken(response, account, "ru.pelraro", null));
        assertEquals("a@b.ru", ((Intent) answers.get(0).getParcelable(AccountManager.KEY_INTENT))
                .getStringExtra("welcome_screen_account_key"));
        signIn(answers.get(0), "a@b.ru");
        assertFalse(MailboxProfile.isUnauthorized("a@b.ru", activity.getAuthenticator()));
        // A second request after the sign-in returns the fresh token, which the server confirms as
        // live.
        String token = ask((authenticator, response) -> authenticator.getAuthToken(response, account, "ru.pelraro", null))
                .get(0).getString(AccountManager.KEY_AUTHTOKEN);
        assertTrue(SessionRoutes.isLive(rule.server, "a@b.ru", token));
    }

    @Test
    public void aFolderGoneFromTheServerIsNamedWhenPicked() throws Exception {
        start();
        navigationButton().performClick();
        waitFor(() -> folderPosition(MailRoutes.SPAM) > 0 && drawerOpen());
        // The folder goes after the drawer has listed it, so the tap reaches a folder the server
        // no longer has.
        FolderEditRoutes.removeFolder(rule.server, "a@b.ru", MailRoutes.SPAM);

        click(folders(), folderPosition(MailRoutes.SPAM));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Cannot find the folder Spam", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDrawersRestoreByCodeClickerLinkOpensItsTargetWithThePath() throws Exception {
        // Registers a browser-like activity for http VIEW intents, so the link has somewhere to
        // go.
        ComponentName browser = new ComponentName("org.example", "org.example.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        ConfigHolder holder = new ConfigHolder();
        // The clicker pattern matches the restore link. The test expects the opened address to be
        // the link's url parameter with an http scheme, not the clicker link itself.
        holder.put(ConfigurationType.SETTINGS, new DTORawConfiguration(new JSONObject()
                .put("clicker", new JSONObject().put("enabled", true).put("url_pattern", "https://click\\.example\\.com/.*"))
                .put("restore_by_code_link", "https://click.example.com/redir?url=help.example.net/restore")));
        ConfigProvider.from(RuntimeEnvironment.getApplication()).setConfiguration(holder);
        start();

        navigationButton().performClick();
        waitFor(this::drawerOpen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.restore_key_label).getVisibility());
        activity.findViewById(R.id.restore_key).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent is a chooser; the view intent it wraps sits in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://help.example.net/restore",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }
}
