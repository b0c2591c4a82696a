/*
 * Syncs an account by running a chain of server commands, first loading folders and then loading
 * the current folder's messages, all sharing one mailbox context built from that account's
 * profile. Observers are notified on the main thread once the chain succeeds.
 */
package ru.pelraro.logic.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.logic.cmd.CommandChain;
import ru.pelraro.data.cmd.server.LoadFoldersCommand;
import ru.pelraro.data.cmd.server.LoadMessagesCommand;
import ru.pelraro.data.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;

/**
 * The application's data manager, which also syncs an account with the server on request.
 */
public class DefaultDataManagerImpl extends CommonDataManager {

    public DefaultDataManagerImpl(Context context) {
        super(context);
    }

    /**
     * The active account.
     */
    public Account getCurrentAccount() {
        // The account type is fixed, so accounts built here differ only by the active login read
        // at call time.
        return new Account(getActiveLogin(), "park.exchange.client.app");
    }

    /**
     * Reloads the account's folders and the current folder's messages from the server; the
     * observers hear of it when done.
     */
    public void requestSync(Account account, Bundle extras) {
        // The same mailbox context goes to the chain and to both commands, so all of them act on
        // one mailbox.
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(account.name));
        CommandChain chain = new CommandChain(getApplication(), mailbox, LoadMessagesCommand.class);
        chain.addCommand(new LoadFoldersCommand(getApplication(), new ServerCommandEmailParams(mailbox)));
        // The folder id is read now, while the chain is built, not when the command runs.
        chain.addCommand(new LoadMessagesCommand(getApplication(), new LoadMessagesCommand.Params(mailbox, getCurrentFolderId())));
        chain.execute(ArbiterProvider.getArbiter(getApplication())).observe(MailboxCommandHost.mainThread(),
                new ObservableCommand.ResultCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        // Only success notifies observers; cancellation and errors leave them
                        // uninformed.
                        notifyObservers();
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
    }
}
