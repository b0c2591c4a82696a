/*
 * Robolectric tests of the license agreement dialog that WelcomeActivity shows on first start
 * under the tag license_agreement. One test sets a configuration with an agreement version and a
 * terms link, follows the link, ticks newsletters and accepts. It then checks the stored
 * preferences and that a second start shows no dialog. The other test cancels, then checks that
 * the activity finishes yet the agreement counts as shown.
 */
package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.WelcomeActivity;
import ru.pelraro.ui.WelcomeActivityTest;
import ru.pelraro.util.span.LinkSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseAgreementDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private WelcomeActivity start() {
        return Robolectric.buildActivity(WelcomeActivity.class, new Intent(context, WelcomeActivity.class)).setup().get();
    }

    private static LicenseAgreementDialog dialog(WelcomeActivity activity) {
        return (LicenseAgreementDialog) activity.getSupportFragmentManager().findFragmentByTag("license_agreement");
    }

    @Test
    public void theFirstStartAsksAndAcceptStoresTheAgreementAndTheNewsletterChoice() throws Exception {
        // The configuration comes from WelcomeActivityTest's helpers: it gives agreement version
        // "2" and the terms URL the link must open.
        WelcomeActivityTest.ownConfigProvider().setConfiguration(WelcomeActivityTest.holder(
                "{\"license_agreement\": \"2\", \"terms_of_use_url\": \"https://a.example/terms\"}"));
        WelcomeActivity activity = start();
        Dialog shown = dialog(activity).getDialog();
        assertTrue(shown.isShowing());

        Spanned message = (Spanned) ((TextView) shown.findViewById(R.id.message)).getText();
        // The first LinkSpan in the dialog's message is the terms link; it is clicked with a null
        // view.
        LinkSpan terms = message.getSpans(0, message.length(), LinkSpan.class)[0];
        terms.onClick(null);
        assertEquals("https://a.example/terms", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Clicking the checkbox's text turns the newsletter choice on.
        shown.findViewById(R.id.receive_newsletters_checkbox_text).performClick();
        shown.findViewById(R.id.accept_btn).performClick();
        // The main looper is idled so the dismiss runs and the fragment is removed before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(activity));
        assertFalse(activity.isFinishing());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(CommonDataManager.from(context).isLicenseAgreementShown());
        // The stored agreement version is the one from the configuration.
        assertEquals("2", preferences.getString("license_agreement", null));
        assertTrue(preferences.getBoolean("newsletters_enabled", false));

        // A second start, now with the agreement stored, adds no dialog.
        assertNull(dialog(start()));
    }

    @Test
    public void cancelClosesTheAppAndTheAgreementCountsAsShown() {
        // No configuration is set here, yet the dialog still appears on first start.
        WelcomeActivity activity = start();
        assertNotNull(dialog(activity));
        dialog(activity).getDialog().findViewById(R.id.cancel_btn).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(CommonDataManager.from(context).isLicenseAgreementShown());
    }
}
