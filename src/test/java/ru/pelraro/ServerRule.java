package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import mailserver.MailServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the mail server stand-in for a test and points the app at it.
 */
public class ServerRule extends ExternalResource {
    public MailServer server;

    @Override
    protected void before() throws Throwable {
        server = MailServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.getUrl()).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * A mailbox on the server, signed in on the phone.
     */
    public Account signedIn(String login) {
        server.addMailbox(login, "secret");
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account(login, "park.exchange.client.app");
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
        AccountManager.get(context).setAuthToken(account, "ru.pelraro", server.openSession(login));
        return account;
    }

    /**
     * Waits for the work, then runs what it posted to the main thread.
     */
    public static <T> T await(Future<T> work) throws Exception {
        T result = work.get(10, TimeUnit.SECONDS);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return result;
    }
}
