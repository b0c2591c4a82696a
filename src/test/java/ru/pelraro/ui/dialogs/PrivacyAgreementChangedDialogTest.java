/*
 * Checks the dialog that appears when the configured privacy agreement date marks the agreement as
 * changed. The license box must be ticked before Accept closes the dialog. The newsletters answer
 * is sent to the server only if it has not been answered already. A user who has already accepted
 * sees no dialog, and only the unsaved newsletters state is pushed. Each test prepares local state
 * first, then calls open, which installs the configuration and starts the main screen.
 */
package ru.pelraro.ui.dialogs;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import mailserver.MainScreenRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.LocatorService;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAgreementChangedDialogTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    /**
     * Built once for the class. The static helper is needed because put declares a checked
     * exception, which a field initializer cannot throw.
     */
    private static final JSONObject CONFIGURATION = configuration();
    private SlideStackActivity activity;

    private static JSONObject configuration() {
        try {
            // JSONObject.put declares JSONException, so it is rethrown unchecked to be usable from
            // a static initializer.
            return new JSONObject().put("privacy_agreement_date", 1000);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        rule.signedIn("a@b.ru");
    }

    /**
     * Up to 200 rounds of a 50 ms sleep plus draining the main looper, about 10 s in all. A
     * timeout does not fail here; the assertions that follow do.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The main screen; the configuration says the agreement changed at time 1000. It is in a fresh
     * provider, out of the reach of the app's own load at start-up, which may end at any time.
     */
    private void open() {
        // A new provider is registered and given the configuration before the activity is built.
        // The final idle lets the dialog fragment be added.
        ConfigProvider provider = new ConfigProvider();
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, provider);
        ConfigHolder holder = new ConfigHolder();
        holder.put(ConfigurationType.OMICRON, new DTORawConfiguration(CONFIGURATION));
        provider.setConfiguration(holder);
        activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null once the fragment is gone, and the tests use that null to mean the dialog has
     * closed.
     */
    private PrivacyAgreementChangedDialog dialog() {
        return (PrivacyAgreementChangedDialog) activity.getSupportFragmentManager().findFragmentByTag("privacy_agreement_changed");
    }

    @Test
    public void aChangedAgreementMustBeAcceptedAndTheNewslettersAnswerGoesToTheServer() throws Exception {
        open();
        View view = dialog().getView();

        // Pressing Accept with the license box unticked only reveals the required-acceptance text,
        // and the dialog stays added.
        view.findViewById(R.id.accept_btn).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.necessary_accept_agreement_text).getVisibility());
        assertTrue(dialog().isAdded());

        ((CheckBox) view.findViewById(R.id.license_checkbox)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.receive_newsletters_checkbox)).setChecked(false);
        // This time the license is accepted and newsletters are declined. The test waits for both
        // the local "answered" flag and the dialog's removal, since they can finish in either
        // order.
        view.findViewById(R.id.accept_btn).performClick();
        waitFor(() -> CommonDataManager.from(activity).isNewslettersAnswered() && dialog() == null);

        assertNull(dialog());
        // The declined choice reaches the server as FALSE, and the locator service no longer
        // reports a changed agreement.
        assertEquals(Boolean.FALSE, MainScreenRoutes.getNewslettersConsent(rule.server, "a@b.ru"));
        assertFalse(Locator.from(activity).locate(LocatorService.class).isAgreementChanged());
        assertTrue(CommonDataManager.from(activity).isNewslettersAnswered());
    }

    @Test
    public void anAnsweredNewslettersQuestionIsNotAskedNorSentAgain() throws Exception {
        // The consent question is already marked as asked for this login, so ticking only the
        // license is enough to close the dialog.
        CommonDataManager.from(RuntimeEnvironment.getApplication()).setConsentAsked("a@b.ru", true);
        open();
        View view = dialog().getView();
        ((CheckBox) view.findViewById(R.id.license_checkbox)).setChecked(true);
        view.findViewById(R.id.accept_btn).performClick();
        waitFor(() -> dialog() == null);
        // Null shows that no newsletters answer was sent to the server.
        assertNull(MainScreenRoutes.getNewslettersConsent(rule.server, "a@b.ru"));
    }

    @Test
    public void anAcceptedAgreementAsksNothingAndSendsTheUnsavedNewslettersStateOnce() throws Exception {
        // The agreement is already accepted and newsletters are enabled locally but not yet saved
        // for the account.
        Locator.from(RuntimeEnvironment.getApplication()).locate(LocatorService.class).onAgreementAccepted();
        CommonDataManager.from(RuntimeEnvironment.getApplication()).setNewslettersEnabled(true);
        open();
        // No dialog appears. The test waits until the local state is marked saved, which happens
        // once the server holds TRUE.
        waitFor(() -> CommonDataManager.from(activity).isNewslettersStateSaved("a@b.ru"));

        assertNull(dialog());
        assertEquals(Boolean.TRUE, MainScreenRoutes.getNewslettersConsent(rule.server, "a@b.ru"));
        assertTrue(CommonDataManager.from(activity).isNewslettersStateSaved("a@b.ru"));
        assertTrue(CommonDataManager.from(activity).isAgreementAccepted("a@b.ru"));
    }
}
