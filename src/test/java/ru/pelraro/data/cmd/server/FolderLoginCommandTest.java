/*
 * Runs one folder-login scenario against both command implementations, current and legacy. A wrong
 * password must come back as an ERROR status, with the message stored on the login object and the
 * folder still locked for the session. The right password must succeed and unlock the folder.
 */
package ru.pelraro.data.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mailserver.FolderRoutes;
import ru.pelraro.ServerRule;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.entities.MailBoxFolderLogin;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.mailbox.cmd.CommandStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FolderLoginCommandTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void currentApi() throws Exception {
        wrongPasswordIsRefusedAndTheRightOneOpensTheFolder(false);
    }

    @Test
    public void legacyApi() throws Exception {
        wrongPasswordIsRefusedAndTheRightOneOpensTheFolder(true);
    }

    private void wrongPasswordIsRefusedAndTheRightOneOpensTheFolder(boolean legacy) throws Exception {
        Account account = rule.signedIn("a@b.ru");
        // Folder 7 of this mailbox, protected by the password pin.
        FolderRoutes.addProtectedFolder(rule.server, "a@b.ru", 7, "Private", "pin");
        // The token that signedIn stored; the server tracks unlocking per session, so the checks
        // use this one.
        String session = AccountManager.get(context).peekAuthToken(account, "ru.pelraro");

        MailBoxFolderLogin wrong = new MailBoxFolderLogin(7, "nope");
        CommandStatus<?> refused = login(account, wrong, legacy);
        // ERROR is a nested class here, so the status is checked by its class.
        assertEquals(CommandStatus.ERROR.class, refused.getClass());
        assertEquals("Wrong folder password", wrong.getErrorMessage());
        assertFalse(FolderRoutes.isUnlocked(rule.server, "a@b.ru", 7, session));

        MailBoxFolderLogin right = new MailBoxFolderLogin(7, "pin");
        assertTrue(ServerCommand.statusOK(login(account, right, legacy)));
        // A successful login leaves no error message on the login object.
        assertNull(right.getErrorMessage());
        assertTrue(FolderRoutes.isUnlocked(rule.server, "a@b.ru", 7, session));
    }

    /**
     * Builds the params from the account's mailbox context, picks the implementation and waits for
     * its status through ServerRule.await.
     */
    private CommandStatus<?> login(Account account, MailBoxFolderLogin folderLogin, boolean legacy) throws Exception {
        FolderLoginCommand.Params params = new FolderLoginCommand.Params(MailboxContextFactory.from(account, context), folderLogin);
        FolderLoginCommand command = legacy ? new FolderLoginCommandLegacyImpl(context, params)
                : new FolderLoginCommandImpl(context, params);
        return ServerRule.await(command.execute(ArbiterProvider.getArbiter(context)));
    }
}
