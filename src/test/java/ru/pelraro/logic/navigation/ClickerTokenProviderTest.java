/*
 * Tests ClickerTokenProvider.getClickerToken, which reads the token, its TTL and its update time
 * from the account's user data. It returns the token only while it is fresh; otherwise it returns
 * null and refreshes from the fake server in the background. A successful refresh writes all three
 * values, and a refused refresh leaves them untouched. awaitToken polls the stored token to see
 * what the background work did.
 */
package ru.pelraro.logic.navigation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Objects;

import ru.pelraro.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClickerTokenProviderTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.get(context);

    @Test
    public void aFreshTokenIsGivenWithoutAsking() throws Exception {
        Account account = rule.signedIn("a@b.ru");
        // Saved just now with a 60 s TTL, the token is fresh, so it is returned and no refresh
        // replaces it.
        store(account, System.currentTimeMillis());

        assertEquals("abc", ClickerTokenProvider.getInstance(context).getClickerToken("a@b.ru"));
        assertEquals("abc", awaitToken(account, "abc"));
    }

    @Test
    public void aMissingOrExpiredTokenIsRefreshedFromTheServer() throws Exception {
        Account account = rule.signedIn("a@b.ru");
        long start = System.currentTimeMillis();

        // With nothing stored, null comes back at once. The refresh then stores a 36-character
        // token, a TTL of "3600" and an update time between the test's start and now.
        assertNull(ClickerTokenProvider.getInstance(context).getClickerToken("a@b.ru"));
        assertEquals(36, awaitToken(account, null).length());
        assertEquals("3600", accounts.getUserData(account, "clicker_token_ttl"));
        long updated = Long.parseLong(accounts.getUserData(account, "clicker_token_updated"));
        assertTrue(updated >= start && updated <= System.currentTimeMillis());

        // Saved 61 s ago with a TTL of 60 s: stale.
        store(account, System.currentTimeMillis() - 61_000);
        assertNull(ClickerTokenProvider.getInstance(context).getClickerToken("a@b.ru"));
        // The refresh replaces the stale "abc".
        assertNotEquals("abc", awaitToken(account, "abc"));
    }

    @Test
    public void aRefusedRefreshKeepsTheStoredToken() throws Exception {
        Account account = rule.signedIn("a@b.ru");
        // With this auth token in place, the expected outcome is that the refresh fails: the stale
        // token still reads as null, yet the stored "abc" stays.
        accounts.setAuthToken(account, "ru.pelraro", "ended-session");
        store(account, System.currentTimeMillis() - 61_000);

        assertNull(ClickerTokenProvider.getInstance(context).getClickerToken("a@b.ru"));
        assertEquals("abc", awaitToken(account, "abc"));
    }

    /**
     * The TTL is stored in seconds ("60") and the update time in milliseconds, which is why 61_000
     * ms back makes the token stale.
     */
    private void store(Account account, long updated) {
        accounts.setUserData(account, "clicker_token", "abc");
        accounts.setUserData(account, "clicker_token_ttl", "60");
        accounts.setUserData(account, "clicker_token_updated", String.valueOf(updated));
    }

    /**
     * The stored token once it differs from old, or old after about a second.
     */
    private String awaitToken(Account account, String old) throws InterruptedException {
        String token = old;
        // Up to 100 polls of 10 ms each. Idling the main looper on each poll lets results posted
        // there get written before the next read.
        for (int i = 0; i < 100 && Objects.equals(token, old); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            token = accounts.getUserData(account, "clicker_token");
        }
        return token;
    }
}
