/*
 * Tests the push filter settings screen, reached through
 * PushDontDisturbSettingsActivityTest.openFromHub with the "push_filters" key. One test turns off
 * a service filter on the PushFilterActivity list and checks that the settings summary changes
 * once that screen is back in front. The other checks which filter groups an SMS account can use
 * and that a load failure is shown. Unlike the other settings tests, its waitFor fails the test
 * when the condition never holds.
 */
package ru.pelraro.ui.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import mailserver.PushFilterRoutes;
import ru.pelraro.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushFilterSettingsActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * Runs what the work posts to the main thread until the condition holds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // About 10 seconds at most: 200 polls 50 ms apart.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private static String summary(PushFilterSettingsActivity activity, String key) {
        // String.valueOf turns a missing summary into "null", so the equals checks never throw.
        return String.valueOf(activity.findPreference(key).getSummary());
    }

    @Test
    public void tickingAFilterShowsInTheSummary() throws Exception {
        rule.signedIn("anna@example.com");
        ActivityController<PushFilterSettingsActivity> controller = Robolectric.buildActivity(
                PushFilterSettingsActivity.class, PushDontDisturbSettingsActivityTest.openFromHub("push_filters")).setup();
        PushFilterSettingsActivity activity = controller.get();
        // Both groups read "All on" once the filter states have loaded.
        waitFor(() -> summary(activity, "push_filter_service").equals("All on"));
        assertEquals("All on", summary(activity, "push_filter_folder"));
        assertTrue(activity.findPreference("push_filter_social").isEnabled());

        activity.findPreference("push_filter_service").performClick(activity.getPreferenceScreen());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Paused and stopped as when the filter screen covers it; the restart and resume below
        // bring it back to the front.
        controller.pause().stop();
        PushFilterActivity filters = Robolectric.buildActivity(PushFilterActivity.class, intent).setup().get();
        ListAdapter adapter = filters.getListAdapter();
        // The service group lists two filters, and clicking the first turns off service-shops on
        // the server.
        assertEquals(2, adapter.getCount());
        adapter.getView(0, null, filters.getListView()).performClick();
        waitFor(() -> !PushFilterRoutes.isOn(rule.server, "anna@example.com", "service-shops"));

        controller.restart().resume();
        // With one of the two filters off, the summary reads "Some on".
        waitFor(() -> summary(activity, "push_filter_service").equals("Some on"));
    }

    @Test
    public void smsAccountsLackSocialFiltersAndFailuresAreTold() throws Exception {
        Account account = rule.signedIn("sms@example.com");
        AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, "type", "SMS");
        // An SMS account whose token is expired, so loading the filters fails.
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, "ru.pelraro", "expired");
        PushFilterSettingsActivity activity = Robolectric.buildActivity(
                PushFilterSettingsActivity.class, PushDontDisturbSettingsActivityTest.openFromHub("push_filters")).setup().get();
        // An SMS account gets no social filters, and the service group is disabled too, while the
        // folder group stays enabled.
        assertFalse(activity.findPreference("push_filter_social").isEnabled());
        assertFalse(activity.findPreference("push_filter_service").isEnabled());
        assertTrue(activity.findPreference("push_filter_folder").isEnabled());
        // The load failure shows as a toast; this waitFor fails the test if it never appears.
        waitFor(() -> "Could not load the notification filters".equals(ShadowToast.getTextOfLatestToast()));
    }
}
