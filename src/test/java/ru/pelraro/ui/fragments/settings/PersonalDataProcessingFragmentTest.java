package ru.pelraro.ui.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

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

    private PersonalDataProcessingPrefActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        ConfigHolder holder = new ConfigHolder();
        holder.put(ConfigurationType.OMICRON, new DTORawConfiguration(new JSONObject()
                .put("privacy_agreement_date", "1").put("privacy_policy_url", PRIVACY)));
        // A provider of its own: the app's load at start-up can't replace this configuration.
        ConfigProvider provider = new ConfigProvider();
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, provider);
        provider.setConfiguration(holder);
        LocatorService.from(RuntimeEnvironment.getApplication()).onAgreementAccepted();
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(PersonalDataProcessingPrefActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.list);
    }

    private View row(String login, View convertView) {
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, convertView, list);
            if (login.equals(((TextView) row.findViewById(R.id.category).findViewById(android.R.id.title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(login);
    }

    private CheckBox box(View row, int container) {
        return (CheckBox) row.findViewById(container).findViewById(android.R.id.checkbox);
    }

    private void tapAndWait(View row, int container) throws Exception {
        box(row, container).performClick();
        Hub.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tag_loading_progress_dialog") == null);
    }

    @Test
    public void boxesSendTheDenyFlagAndTheConsentWhichTheServerKeeps() throws Exception {
        rule.signedIn("anna@example.com");
        open(Hub.tap("personal_data"));
        assertTrue(box(row("anna@example.com", null), R.id.mutable_checkbox).isChecked());

        tapAndWait(row("anna@example.com", null), R.id.mutable_checkbox);
        assertTrue(PersonalDataRoutes.isDenied(rule.server, "anna@example.com"));
        assertFalse(box(row("anna@example.com", null), R.id.mutable_checkbox).isChecked());

        tapAndWait(row("anna@example.com", null), R.id.receive_newsletters_checkbox);
        assertEquals(Boolean.TRUE, MainScreenRoutes.getNewslettersConsent(rule.server, "anna@example.com"));
        assertTrue(box(row("anna@example.com", null), R.id.receive_newsletters_checkbox).isChecked());
    }

    @Test
    public void refusedChangeIsPutBackAndARowWithoutAccessStaysDead() throws Exception {
        Account anna = rule.signedIn("anna@example.com");
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(anna, "ru.pelraro", "stale");
        Account sms = rule.signedIn("sms@example.com");
        AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(sms, "type", "SMS");
        open(null);

        tapAndWait(row("anna@example.com", null), R.id.mutable_checkbox);
        assertEquals("The operation failed", ShadowToast.getTextOfLatestToast());
        assertTrue(box(row("anna@example.com", null), R.id.mutable_checkbox).isChecked());

        View recycled = row("sms@example.com", row("anna@example.com", null));
        assertFalse(box(recycled, R.id.mutable_checkbox).isEnabled());
        recycled.findViewById(R.id.mutable_checkbox).findViewById(android.R.id.title).performClick();
        assertTrue(box(recycled, R.id.mutable_checkbox).isChecked());
        assertFalse(box(recycled, R.id.receive_newsletters_checkbox).isEnabled());
    }

    @Test
    public void privacyLinkOpensTheConfiguredPageAndRecreationAddsNoSecondFragment() {
        ActivityController<PersonalDataProcessingPrefActivity> controller =
                Robolectric.buildActivity(PersonalDataProcessingPrefActivity.class).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.list);
        View button = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.privacy_settings_button);
        button.performClick();
        assertEquals("No app can open the link", ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY)), browser);
        button.performClick();
        assertEquals(PRIVACY, shadowOf(activity).getNextStartedActivity().getDataString());

        controller.recreate();
        int added = 0;
        for (Object fragment : controller.get().getSupportFragmentManager().getFragments()) {
            added += fragment instanceof PersonalDataProcessingFragment ? 1 : 0;
        }
        assertEquals(1, added);
    }
}
