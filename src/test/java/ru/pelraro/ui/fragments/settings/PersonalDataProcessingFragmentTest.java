/*
 * Robolectric tests of the personal data processing screen. Its list has a header at position 0,
 * account rows from position 1, each with a mutable box and a newsletter box, and a privacy
 * settings button in its last row. setUp installs a configuration carrying the privacy policy URL
 * and marks the agreement accepted before any screen opens. Box taps go to the fake server, and
 * each test waits for the loading progress dialog to go away before reading the server or
 * re-rendering the row.
 */
package ru.pelraro.ui.fragments.settings;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import mailserver.MainScreenRoutes;
import mailserver.PersonalDataRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.util.LocatorService;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalDataProcessingFragmentTest {
    private static final String PRIVACY = "https://example.com/privacy";

    @Rule
    public final ServerRule rule = new ServerRule();

    private ActivityController<PersonalDataProcessingPrefActivity> controller;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        ConfigHolder holder = new ConfigHolder();
        // The OMICRON configuration supplies the privacy policy URL that the last row's button
        // opens.
        holder.put(ConfigurationType.OMICRON, new DTORawConfiguration(new JSONObject()
                .put("privacy_agreement_date", "1").put("privacy_policy_url", PRIVACY)));
        // A provider of its own: the app's load at start-up can't replace this configuration.
        ConfigProvider provider = new ConfigProvider();
        // The provider is registered before it receives the configuration, so any lookup through
        // Locator gets this instance.
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, provider);
        provider.setConfiguration(holder);
        // Marks the agreement accepted before any screen is built.
        LocatorService.from(RuntimeEnvironment.getApplication()).onAgreementAccepted();
    }

    private void open(Intent intent) {
        // A null intent is allowed; the screen then starts directly instead of from the hub.
        controller = Robolectric.buildActivity(PersonalDataProcessingPrefActivity.class, intent).setup();
        list = (ListView) controller.get().findViewById(R.id.list);
    }

    /**
     * The box of the account's row (1 is the first account; the list's header is 0).
     */
    private CheckBox box(int account, int container, View convertView) {
        // Passing a convertView makes the adapter reuse that row, so a test can check that a
        // reused view is reset for the new account.
        View row = list.getAdapter().getView(account, convertView, list);
        return (CheckBox) row.findViewById(container).findViewById(android.R.id.checkbox);
    }

    private void tap(int account, int container) throws Exception {
        box(account, container, null).performClick();
        // Returns once no loading dialog is in the fragment manager, or after about 10 seconds.
        Hub.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("tag_loading_progress_dialog") == null);
    }

    @Test
    public void boxesSendTheDenyFlagAndTheConsentWhichTheServerKeeps() throws Exception {
        rule.signedIn("anna@example.com");
        open(Hub.tap("personal_data"));
        // The mutable box starts checked for an account with no deny flag on the server.
        assertTrue(box(1, R.id.mutable_checkbox, null).isChecked());

        // Unchecking sends the deny flag, so a checked box means processing is allowed.
        tap(1, R.id.mutable_checkbox);
        assertTrue(PersonalDataRoutes.isDenied(rule.server, "anna@example.com"));
        assertFalse(box(1, R.id.mutable_checkbox, null).isChecked());

        // Ticking the newsletter box records consent as TRUE on the server.
        tap(1, R.id.receive_newsletters_checkbox);
        assertEquals(Boolean.TRUE, MainScreenRoutes.getNewslettersConsent(rule.server, "anna@example.com"));
        assertTrue(box(1, R.id.receive_newsletters_checkbox, null).isChecked());
    }

    @Test
    public void refusedChangeIsPutBackAndARowWithoutAccessStaysDead() throws Exception {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // signedIn returns the account. The stale token makes row 1's change fail, and the second
        // account, marked SMS, is row 2.
        accounts.setAuthToken(rule.signedIn("anna@example.com"), "ru.pelraro", "stale");
        accounts.setUserData(rule.signedIn("sms@example.com"), "type", "SMS");
        open(null);

        // The failed change is rolled back: the box is checked again and a toast reports the
        // failure.
        tap(1, R.id.mutable_checkbox);
        assertEquals("The operation failed", ShadowToast.getTextOfLatestToast());
        assertTrue(box(1, R.id.mutable_checkbox, null).isChecked());

        // Row 2 is drawn into the view made for row 1, whose boxes were enabled, so the disabled
        // state must be set anew on reuse.
        CheckBox recycled = box(2, R.id.mutable_checkbox, list.getAdapter().getView(1, null, list));
        assertFalse(recycled.isEnabled());
        ((View) recycled.getParent()).findViewById(android.R.id.title).performClick();
        assertTrue(recycled.isChecked());
        assertFalse(box(2, R.id.receive_newsletters_checkbox, null).isEnabled());
    }

    @Test
    public void privacyLinkOpensTheConfiguredPageAndRecreationAddsNoSecondFragment() {
        open(null);
        // The last adapter row holds the privacy settings button.
        View button = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.privacy_settings_button);
        button.performClick();
        // With no app resolving ACTION_VIEW for the URL, the click shows a toast and starts
        // nothing.
        assertEquals("No app can open the link", ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // Registering a browser for exactly this view intent lets the same click start it with the
        // configured URL.
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY)), browser);
        button.performClick();
        assertEquals(PRIVACY, shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // After recreation the fragment manager must hold one PersonalDataProcessingFragment, not
        // a restored one plus a new one.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PersonalDataProcessingFragment).count());
    }
}
