package ru.pelraro.logic.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.cmd.server.ServerCommandEmailParams;
import ru.pelraro.data.cmd.server.TokenCommand;
import ru.pelraro.data.dao.UriMapper;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccessHandlerTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager accountManager = AccountManager.get(context);
    private BaseMailActivity activity;
    private Account account;

    /**
     * The owner's token list is the call handler that handle() callbacks write into, so its size
     * shows how many results actually arrived.
     */
    public static class Owner extends BaseMailFragment {
        final List<String> tokens = new ArrayList<>();
    }

    /**
     * Checks that a@b.ru is authorized, then asks the server for its clicker token, which the owner
     * hears; with a problem set, its access throws that instead.
     */
    static class TokenEvent extends FragmentAccessEvent<Owner, List<String>> {
        /**
         * Null for the normal path; otherwise access throws it before doing anything else.
         */
        private final AccessibilityException problem;
        /**
         * Counts access calls, so a test can see the event rerun after re-authorization.
         */
        int runs;
        /**
         * Tests await this command; it stays null when access throws before reaching the
         * TokenCommand.
         */
        transient ObservableCommand<CommandStatus<?>> command;

        TokenEvent(Owner owner, AccessibilityException problem) {
            super(owner);
            this.problem = problem;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            runs++;
            if (problem != null) {
                throw problem;
            }
            ContentDataManager mailbox = new MailboxContextFactory(new MailboxProfile("a@b.ru"));
            // For an unauthorized account the first run stops here, before any command starts; the
            // unauthorized test relies on this.
            handler.checkAuthorization(mailbox);
            command = new TokenCommand(getAppContextOrThrow(), new ServerCommandEmailParams(mailbox))
                    .execute(ArbiterProvider.getArbiter(getAppContextOrThrow()));
            command.observe(MailboxCommandHost.mainThread(), new ObservableCommand.ResultCallback<CommandStatus<?>>() {
                @Override
                public void onDone(CommandStatus<?> status) {
                    // Going through handle() rather than writing to a list directly lets the base
                    // event skip owners that are no longer attached. The first test checks exactly
                    // that.
                    handle(tokens -> tokens.add(((TokenCommand.TokenResult) status.getData()).getToken()));
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }

        @Override
        protected List<String> getCallHandler(Owner owner) {
            return owner.tokens;
        }
    }

    @Before
    public void setUp() {
        // Keeps the signed-in account so tests can change its user data.
        account = rule.signedIn("a@b.ru");
        activity = Robolectric.buildActivity(BaseMailActivity.class).setup().get();
    }

    private Owner addOwner() {
        Owner owner = new Owner();
        // commitNow attaches the fragment synchronously, so the owner is live before performAccess
        // is called on it.
        activity.getSupportFragmentManager().beginTransaction().add(owner, null).commitNow();
        return owner;
    }

    @Test
    public void callbackReachesTheLiveOwnerOnly() throws Exception {
        Owner live = addOwner();
        Owner gone = addOwner();
        TokenEvent toLive = new TokenEvent(live, null);
        TokenEvent toGone = new TokenEvent(gone, null);
        live.performAccess(toLive);
        gone.performAccess(toGone);
        // "gone" is removed after both commands have started but before their results are
        // delivered.
        activity.getSupportFragmentManager().beginTransaction().remove(gone).commitNow();

        ServerRule.await(toLive.command);
        ServerRule.await(toGone.command);
        assertEquals(1, live.tokens.size());
        assertTrue(gone.tokens.isEmpty());
        // The removed owner's command still succeeded, so its empty token list comes from its
        // removal, not from a server failure.
        assertTrue(ServerCommand.statusOK(toGone.command.get()));
    }

    @Test
    public void unauthorizedMailboxIsAuthorizedAgainAndTheEventRunsAgain() throws Exception {
        // Marks the account unauthorized and registers an authenticator for its type. Without the
        // authenticator, re-authorization fails, as the next test shows.
        accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
        shadowOf(accountManager).addAuthenticator("park.exchange.client.app");
        List<String> resolved = new ArrayList<>();
        // Records the login the activity's listeners receive when the handler reports the
        // authorization problem.
        activity.getListeners().add((login, ctx) -> resolved.add(login));
        Owner owner = addOwner();
        TokenEvent event = new TokenEvent(owner, null);

        owner.performAccess(event);
        assertEquals(1, event.runs);
        assertEquals("a@b.ru", resolved.get(0));
        assertNull(accountManager.peekAuthToken(account, "ru.pelraro"));

        // The user signs in again while the account manager asks.
        accountManager.setUserData(account, "key_unauthorized", null);
        accountManager.setAuthToken(account, "ru.pelraro", rule.server.openSession("a@b.ru"));
        // Idling the main looper lets the pending re-authorization finish and run the event a
        // second time. That second run starts the command awaited next.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ServerRule.await(event.command);
        assertEquals(2, event.runs);
        assertEquals(1, owner.tokens.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedAuthorizationFinishesTheScreen() {
        // The same unauthorized flag, but with no authenticator registered, so re-authorization
        // can't proceed and the screen finishes.
        accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
        Owner owner = addOwner();
        TokenEvent event = new TokenEvent(owner, null);

        owner.performAccess(event);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, event.runs);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherProblemsShowAnErrorAndCloseTheScreen() {
        Owner owner = addOwner();
        // Any AccessibilityException other than the special cases shows the generic error toast
        // and finishes the activity.
        owner.performAccess(new TokenEvent(owner, new AccessibilityException("no data")));
        assertEquals(context.getString(R.string.accessibility_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnresolvedFolderIsNamedWhenItIsKnown() {
        ContentValues values = new ContentValues();
        values.put("_id", 7L);
        values.put("name", "Work");
        values.put("account", "a@b.ru");
        context.getContentResolver().insert(UriMapper.getFolderContentUri("a@b.ru"), values);
        Owner owner = addOwner();

        // Folder 8 is unknown, so no toast at all is shown; in neither case does the screen
        // finish.
        owner.performAccess(new TokenEvent(owner, new CannotResolveFolderException(8L)));
        assertEquals(0, ShadowToast.shownToastCount());
        owner.performAccess(new TokenEvent(owner, new CannotResolveFolderException(7L)));
        // For the known folder 7, the toast names it by its stored name.
        assertEquals(context.getString(R.string.cannot_find_folder, "Work"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
