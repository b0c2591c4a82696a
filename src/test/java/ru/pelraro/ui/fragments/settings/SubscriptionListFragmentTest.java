/*
 * Tests the subscription list and detail screens against subscriptions put on the test server. One
 * test gives the account an active and an expired subscription; the list must show only the active
 * one, and its detail screen shows title, price, paid-to date and a button that opens the store.
 * The other test has only an expired subscription, and the list then closes itself with a toast.
 * Hub's tap and waitFor take care of opening the list from the hub and of waiting.
 */
package ru.pelraro.ui.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mailserver.SubscriptionRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionListFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * Returns the text of the TextView with that id on the given screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void activeSubscriptionIsListedAndShown() throws Exception {
        rule.signedIn("anna@example.com");
        // Paid 400 days ahead: 400 × 24 × 3600 × 1000 ms; the 400L literal keeps the product in
        // long, since it exceeds the int range.
        long paidTo = System.currentTimeMillis() + 400L * 24 * 3600 * 1000;
        SubscriptionRoutes.addSubscription(rule.server, "anna@example.com", "mail.plus", "Mail Plus", "149", "month", paidTo, true);
        // A paid-to time of 1000 ms after the epoch is long past, so this one must be left out
        // even though its last argument is true.
        SubscriptionRoutes.addSubscription(rule.server, "anna@example.com", "mail.old", "Old", "99", "year", 1000, true);
        // Hub.tap gives the intent recorded for the "subscriptions" row, so the list opens as it
        // would from the hub.
        Activity list = Robolectric.buildActivity(SubscriptionListActivity.class, Hub.tap("subscriptions")).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.subscription_list);
        Hub.waitFor(() -> rows.getAdapter().getCount() > 0);
        // Only the subscription with a future paid-to date is listed.
        assertEquals(1, rows.getAdapter().getCount());

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Activity one = Robolectric.buildActivity(SubscriptionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Mail Plus", text(one, R.id.title));
        // Price and period are joined with "/".
        assertEquals("149/month", text(one, R.id.price));
        // The expected date uses the default locale's "d MMM yyyy" pattern with every dot removed.
        assertEquals("Paid to " + new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(paidTo)).replace(".", ""),
                text(one, R.id.purchase_period));
        assertEquals(View.VISIBLE, one.findViewById(R.id.button_another_subscription).getVisibility());
        one.findViewById(R.id.button_subscriptions_settings).performClick();
        // The settings button starts a VIEW intent whose URI names the subscription's id in the
        // sku query parameter.
        Intent store = shadowOf(one).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("mail.plus", store.getData().getQueryParameter("sku"));
    }

    @Test
    public void noActiveSubscriptionSaysSoAndCloses() throws Exception {
        rule.signedIn("anna@example.com");
        // Both a past paid-to date and a false last argument, so nothing counts as active.
        SubscriptionRoutes.addSubscription(rule.server, "anna@example.com", "mail.old", "Old", "99", "year", 1000, false);
        Activity list = Robolectric.buildActivity(SubscriptionListActivity.class).setup().get();
        // Polls until the list screen finishes itself.
        Hub.waitFor(list::isFinishing);

        assertTrue(list.isFinishing());
        assertEquals("You have no active subscriptions", ShadowToast.getTextOfLatestToast());
    }
}
