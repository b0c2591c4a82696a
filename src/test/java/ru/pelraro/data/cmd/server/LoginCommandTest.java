/*
 * Runs LoginCommand through the arbiter against the server that ServerRule provides, awaiting each
 * result in turn. One mailbox is registered first, then a login with its right password and a
 * login with a wrong one are checked.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.ServerRule;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.network.NetworkCommand;
import ru.pelraro.network.NetworkCommandStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginCommandTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rightPasswordGivesATokenAndAWrongOneTheServersRefusal() throws Exception {
        // Registers the mailbox and its password on the rule's server, and both logins below are
        // checked against it.
        rule.server.addMailbox("a@b.ru", "secret");

        CommandStatus<?> ok = ServerRule.await(new LoginCommand(context, new LoginCommand.Params("a@b.ru", "secret"))
                .execute(ArbiterProvider.getArbiter(context)));
        assertTrue(ServerCommand.statusOK(ok));
        // A successful login carries a String as its data, and the test fixes that string's length
        // at 36 characters.
        assertEquals(36, ((String) ok.getData()).length());

        CommandStatus<?> refused = ServerRule.await(new LoginCommand(context, new LoginCommand.Params("a@b.ru", "wrong"))
                .execute(ArbiterProvider.getArbiter(context)));
        // A refused login comes back as the NO_AUTH status rather than as a thrown exception, and
        // its data is the server's response, whose JSON holds the error text.
        assertTrue(refused instanceof NetworkCommandStatus.NO_AUTH);
        assertEquals("Wrong login or password",
                ((NetworkCommand.Response) refused.getData()).getJson().getString("error"));
    }
}
