/*
 * Tests that SelectFirstSendMessagePersistParamsCmd, executed on the app arbiter and awaited with
 * ServerRule.await, returns the first outgoing mail with its subject, HTML and plain-text bodies,
 * plus a count of matching mails. EDIT mails are never picked. SERVER_ERROR mails count only in
 * online mode. If the first candidate's account is missing or flagged deleted, the result is
 * empty.
 */
package ru.pelraro.logic.cmd.sendmessage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.ServerRule;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.database.CommandResults;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectFirstSendMessagePersistParamsCmdTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Rows created through this DAO are the ones the command reads, so each test's setup is just a
     * series of create and delete calls.
     */
    private final Dao<SendMessagePersistParamsImpl, Long> dao = MailContentProvider.getDao(context, SendMessagePersistParamsImpl.class);
    private final Account account = new Account("a@b.ru", "park.exchange.client.app");

    @Test
    public void picksTheLowestMailNotHeldBackWithItsBodies() throws Exception {
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
        dao.create(mail("a@b.ru", SendMessageState.EDIT, "Draft"));
        dao.create(mail("a@b.ru", SendMessageState.SERVER_ERROR, "Retry"));
        dao.create(mail("a@b.ru", SendMessageState.QUEUED, "Hello"));

        // Online: the EDIT draft is skipped, so "Retry" comes first and the count is 2 (Retry and
        // Hello).
        CommandResults.ListResult<SendMessagePersistParamsImpl, Long> online = run(false);
        SendMessagePersistParamsImpl first = online.getItems().get(0);
        assertEquals("Retry", first.getSubject());
        assertEquals("<p>Retry</p>", first.getHtml());
        assertEquals("Retry text", first.getPlainText());
        assertEquals(2, online.getCount());

        // Offline: SERVER_ERROR is held back as well, so only "Hello" remains and the count drops
        // to 1.
        CommandResults.ListResult<SendMessagePersistParamsImpl, Long> offline = run(true);
        assertEquals("Hello", offline.getItems().get(0).getSubject());
        assertEquals(1, offline.getCount());
    }

    @Test
    public void aMissingOrDeletedAccountGivesAnEmptyResult() throws Exception {
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
        // Created before "Hello", this mail is the first candidate, but no account exists for its
        // login. The whole result is then empty rather than falling through to "Hello".
        SendMessagePersistParamsImpl gone = mail("gone@b.ru", SendMessageState.QUEUED, "Lost");
        dao.create(gone);
        dao.create(mail("a@b.ru", SendMessageState.QUEUED, "Hello"));
        assertEmpty(run(false));

        dao.delete(gone);
        // With "gone" deleted, "Hello" is first again, but the "account_deleted" user data set to
        // "true" still empties the result.
        AccountManager.get(context).setUserData(account, "account_deleted", "true");
        assertEmpty(run(false));

        // Any value other than "true" here ("false") lets the account's mail through again.
        AccountManager.get(context).setUserData(account, "account_deleted", "false");
        assertEquals("Hello", run(false).getItems().get(0).getSubject());
    }

    /**
     * Bodies are derived from the subject, for example "Retry" gives "<p>Retry</p>" and "Retry
     * text", which is what the first test checks.
     */
    private static SendMessagePersistParamsImpl mail(String login, SendMessageState state, String subject) {
        return new SendMessagePersistParamsImpl(login, state, subject, "c@d.ru", "<p>" + subject + "</p>", subject + " text");
    }

    /**
     * Builds a new command for each call, with the given offline flag, and blocks until its result
     * is ready.
     */
    private CommandResults.ListResult<SendMessagePersistParamsImpl, Long> run(boolean offline) throws Exception {
        return ServerRule.await(new SelectFirstSendMessagePersistParamsCmd(context, offline)
                .execute(ArbiterProvider.getArbiter(context)));
    }

    /**
     * Empty means both no items and a count of zero; the count is checked separately from the
     * list.
     */
    private static void assertEmpty(CommandResults.ListResult<SendMessagePersistParamsImpl, Long> result) {
        assertTrue(result.getItems().isEmpty());
        assertEquals(0, result.getCount());
    }
}
