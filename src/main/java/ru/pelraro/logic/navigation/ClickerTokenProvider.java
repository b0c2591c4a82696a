/*
 * Caches a clicker token per mail account in the account manager's user data and refreshes it
 * through a server token command. getClickerToken returns the stored token only while its stored
 * timestamp plus TTL lies in the future. Otherwise it starts an asynchronous request and returns
 * null, so callers get a token only on a later call. The request runs a TokenCommand in a
 * CommandChain. On success, the main-thread callback writes the token, TTL and timestamp under the
 * three user-data keys that isTokenFresh reads back.
 */
package ru.pelraro.logic.navigation;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.cmd.server.ServerCommandEmailParams;
import ru.pelraro.data.cmd.server.TokenCommand;
import ru.pelraro.logic.cmd.CommandChain;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.utils.Locator;

public class ClickerTokenProvider implements ClickerTokenService {
    private Context context;

    public ClickerTokenProvider(Context context) {
        this.context = context;
    }

    public static ClickerTokenService getInstance(Context context) {
        return Locator.from(context).locate(ClickerTokenService.class);
    }

    @Override
    @Nullable
    public String getClickerToken(String email) {
        // Tokens live on an Account of the app's account type keyed by the email, the same account
        // that requestClickerToken writes to.
        Account account = new Account(email, "park.exchange.client.app");
        AccountManagerWrapper accountManagerWrapper = Authenticator.getAccountManagerWrapper(context);
        boolean isFresh = isTokenFresh(account, accountManagerWrapper);
        if (isFresh) {
            return accountManagerWrapper.getUserData(account, "clicker_token");
        } else {
            requestClickerToken(email);
            return null;
        }
    }

    /**
     * Fresh means the update time in millis plus the TTL in seconds is later than now; for
     * example, update time 1,000,000 and TTL 60 stay fresh until 1,060,000 ms. A missing or empty
     * timestamp counts as stale.
     */
    private boolean isTokenFresh(Account account, AccountManagerWrapper accountManagerWrapper) {
        String updated = accountManagerWrapper.getUserData(account, "clicker_token_updated");
        if (TextUtils.isEmpty(updated)) {
            return false;
        }
        return Long.parseLong(updated) + TimeUnit.SECONDS.toMillis
                (Long.parseLong(accountManagerWrapper.getUserData(account, "clicker_token_ttl")))
                > System.currentTimeMillis();
    }

    @Override
    public void requestClickerToken(String email) {
        Account account = new Account(email, "park.exchange.client.app");
        AccountManagerWrapper accountManagerWrapper = Authenticator.getAccountManagerWrapper(context);
        // Freshness is checked again here because this method is public and may be called
        // directly; a fresh token triggers no request.
        boolean isFresh = isTokenFresh(account, accountManagerWrapper);
        if (!isFresh) {
            MailboxContextFactory mailboxContextFactory =
                    MailboxContextFactory.from(account, context);
            CommandChain chain = new CommandChain(context, mailboxContextFactory,
                    TokenCommand.class);
            chain.addCommand(new TokenCommand(context, new ServerCommandEmailParams(mailboxContextFactory)));
            chain.execute(ArbiterProvider.getArbiter(context)).observe(MailboxCommandHost.mainThread(), new ObservableCommand.ResultCallback<Object>() {
                @Override
                public void onDone(Object o) {
                    // Only an OK status carries a TokenResult; the error and cancellation
                    // callbacks leave the stored values as they were.
                    if (ServerCommand.statusOK(o)) {
                        TokenCommand.TokenResult result = (TokenCommand.TokenResult) ((CommandStatus.OK) o).getData();
                        saveToken(account, accountManagerWrapper, result);
                    }
                }

                @Override
                public void onCancelled() {

                }

                @Override
                public void onError(Exception e) {

                }

                private void saveToken(Account account, AccountManagerWrapper accountManagerWrapper, TokenCommand.TokenResult result) {
                    accountManagerWrapper.setUserData(account, "clicker_token", result.getToken());
                    accountManagerWrapper.setUserData(account, "clicker_token_ttl", String.valueOf(result.getTtl()));
                    // The timestamp is written last, after the token and TTL, so the freshness
                    // check finds a TTL once the timestamp exists.
                    accountManagerWrapper.setUserData(account, "clicker_token_updated", String.valueOf(System.currentTimeMillis()));
                }
            });
        }
    }


}
