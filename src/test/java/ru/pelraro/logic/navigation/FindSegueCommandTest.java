/*
 * Tests FindSegueCommand, which asks the given LinkHandlers in order and yields the
 * NavigationResult of the first that answers. Results seen here are a UrlSegue, an IntentSegue
 * wrapping a chooser or view intent, a MessageSegue, or no result. Each test installs fake viewer
 * activities per scheme and, where needed, sets the clicker config before calling find. find
 * executes the command and waits until its callback has run on the main looper.
 */
package ru.pelraro.logic.navigation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

import ru.pelraro.ServerRule;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.logic.navigation.handler.ChooserHandler;
import ru.pelraro.logic.navigation.handler.LinkHandler;
import ru.pelraro.logic.navigation.handler.SchemeHandler;
import ru.pelraro.logic.navigation.handler.WebLinkHandler;
import ru.pelraro.logic.navigation.segue.IntentSegue;
import ru.pelraro.logic.navigation.segue.MessageSegue;
import ru.pelraro.logic.navigation.segue.UrlSegue;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindSegueCommandTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theFirstAnsweringHandlerWinsAndTheLinkCheckIsUnwrapped() throws Exception {
        installViewer("https");
        // Order matters: tel links, then web links, then the chooser as the catch-all.
        LinkHandler[] handlers = {new SchemeHandler(context, "tel"), new WebLinkHandler(context),
                new ChooserHandler(context)};

        NavigationResult checked = find("https://mail.example.com/cgi-bin/link?check=1&url=https%3A%2F%2Fexample.org%2Fa", handlers);
        assertEquals("https://example.org/a", ((UrlSegue) checked).getUrl());
        // Without a url parameter, nothing is unwrapped and the chooser opens the check URL
        // itself.
        assertEquals("https://mail.example.com/cgi-bin/link?check=1",
                chosen(find("https://mail.example.com/cgi-bin/link?check=1", handlers)));
        assertEquals("https://example.org/a", chosen(find("https://example.org/a", handlers)));
        // No viewer handles ftp and no handler answers, so no result is delivered.
        assertNull(find("ftp://example.org/a", handlers));
    }

    @Test
    public void theClickerRedirectIsUnwrappedOnlyWhenEnabled() throws Exception {
        installViewer("https");
        installViewer("http");
        String click = "https://click.example.com/redir?url=https%3A%2F%2Fexample.org%2Fa&sig=1";

        setClicker(true);
        // With the clicker enabled, a URL matching its pattern is replaced by its decoded url
        // parameter, dropping sig.
        assertEquals("https://example.org/a", chosen(find(click, new ChooserHandler(context))));
        assertEquals("http://example.org",
                chosen(find("https://click.example.com/redir?url=example.org", new ChooserHandler(context))));
        // A url parameter on a URL that doesn't match the clicker pattern is left alone.
        assertEquals("https://example.org/b?url=c",
                chosen(find("https://example.org/b?url=c", new ChooserHandler(context))));
        // A matching URL without a url parameter is passed through unchanged.
        assertEquals("https://click.example.com/redir?sig=1",
                chosen(find("https://click.example.com/redir?sig=1", new ChooserHandler(context))));

        setClicker(false);
        // Disabled, even a matching redirect is passed through as is.
        assertEquals(click, chosen(find(click, new ChooserHandler(context))));
    }

    @Test
    public void aSchemeWithoutAnAppGivesItsMessage() throws Exception {
        LinkHandler[] handlers = {new SchemeHandler(context, "tel"), new ChooserHandler(context)};
        // The scheme match ignores case, so "TEL:123" reaches the tel handler, which answers with
        // a message when no app handles tel.
        assertEquals("No app to open tel links", ((MessageSegue) find("TEL:123", handlers)).getMessage());

        installViewer("tel");
        // Once a tel viewer exists, the handler returns a plain view intent carrying the URL
        // exactly as given.
        Intent intent = ((IntentSegue) find("tel:123", handlers)).getIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:123", intent.getDataString());
    }

    private NavigationResult find(String url, LinkHandler... handlers) throws Exception {
        // Single-element arrays let the anonymous callback write results the enclosing method
        // reads afterwards.
        NavigationResult[] seen = new NavigationResult[1];
        boolean[] delivered = new boolean[1];
        ObservableCommand<?> command = new FindSegueCommand(context,
                new FindSegueCommand.FindSegueParams(url, Arrays.asList(handlers)))
                .execute(ArbiterProvider.getArbiter(context));
        command.observe(MailboxCommandHost.mainThread(), new ObservableCommand.ResultCallback<Object>() {
            @Override
            public void onDone(Object result) {
                seen[0] = (NavigationResult) result;
                delivered[0] = true;
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError(Exception e) {
                // Any error from the command fails the test from within the callback.
                throw new AssertionError(e);
            }
        });
        ServerRule.await(command);
        // get() can return before the future's done() has posted the delivery.
        for (int i = 0; i < 100 && !delivered[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when the command delivers no result within about a second.
        return seen[0];
    }

    /**
     * The URL of a chooser's view intent.
     */
    private static String chosen(NavigationResult result) {
        // Fails unless the result is an IntentSegue whose intent is ACTION_CHOOSER; the view
        // intent is read from EXTRA_INTENT.
        Intent chooser = ((IntentSegue) result).getIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
    }

    private void installViewer(String scheme) throws Exception {
        // A separate package per scheme keeps the https and http viewers distinct activities.
        ComponentName viewer = new ComponentName("org.example." + scheme, "org.example.Viewer");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit view intents only resolve to activities whose filter has CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    private void setClicker(boolean enabled) throws Exception {
        ConfigHolder holder = new ConfigHolder();
        // url_pattern is a regex with escaped dots and "?", matching any query on
        // click.example.com/redir.
        holder.put(ConfigurationType.SETTINGS, new DTORawConfiguration(new JSONObject().put("clicker",
                new JSONObject().put("enabled", enabled).put("url_pattern", "https://click\\.example\\.com/redir\\?.*"))));
        ConfigProvider.from(context).setConfiguration(holder);
    }
}
