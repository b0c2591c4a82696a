/*
 * Robolectric tests of the phone step of registration, run against the server that ServerRule
 * provides. openFromWelcome reaches the registration screen through the welcome screen's button.
 * step reports which fragment is current, and await polls until background replies have reached
 * the UI. confirmPhone drives the number-and-code exchange until a phone token lands in the
 * activity's intent. These helpers are public and static so other tests can reuse the same path.
 * The two tests cover skipping the permission request and granting it, and they check the server's
 * error texts for a bad number and a wrong code.
 */
package ru.pelraro.ui.registration;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import mailserver.MailServer;
import mailserver.RegistrationRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.ui.WelcomeActivity;
import ru.pelraro.ui.fragments.PhonePermissionFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationPhoneActivityTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * The welcome screen's create-account button, and the registration screen its intent opens.
     */
    public static RegistrationPhoneActivity openFromWelcome() throws Exception {
        // Storage and contacts are granted up front but the phone-state permission is not, so the
        // flow opens on the permission step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_create_account_container).performClick();
        // The welcome click starts an activity for a result. Its intent is resolved through the
        // package manager, which checks that the manifest routes it to RegistrationPhoneActivity.
        // The screen is then built with that same intent, so any extras it carries arrive.
        Intent intent = shadowOf(welcome).getNextStartedActivityForResult().intent;
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(RegistrationPhoneActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(RegistrationPhoneActivity.class, intent).setup().get();
    }

    /**
     * The fragment currently placed in fragment_container, which is how the tests tell which step
     * shows.
     */
    public static Fragment step(RegistrationPhoneActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Polls every 10 ms for up to 10 s and idles the main looper on each turn, so callbacks posted
     * by network threads can run. The condition is checked first, so one that already holds
     * returns without idling. Past the deadline the assertion fails with "timed out".
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The phone step up to its token: the number, the code the server keeps, the token in the intent.
     */
    public static void confirmPhone(RegistrationPhoneActivity activity, MailServer server, String phone) throws Exception {
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        activity.findViewById(R.id.phone_send_code).performClick();
        // The code field only shows once the server has accepted the number.
        await(() -> activity.findViewById(R.id.phone_code).isShown());
        ((EditText) activity.findViewById(R.id.phone_code)).setText(RegistrationRoutes.code(server, phone));
        activity.findViewById(R.id.phone_confirm).performClick();
        // Success is marked by the phone_token extra being written into the activity's own intent.
        await(() -> activity.getIntent().hasExtra("phone_token"));
    }

    @Test
    public void skippingThePermissionLeadsToThePhoneWhoseCodeGivesTheToken() throws Exception {
        RegistrationPhoneActivity activity = openFromWelcome();
        assertTrue(step(activity) instanceof PhonePermissionFragment);
        activity.findViewById(R.id.button_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step(activity) instanceof RegistrationPhoneFragment);

        confirmPhone(activity, rule.server, "+15550100");
        assertEquals("+15550100", activity.getIntent().getStringExtra("sms_phone"));
        // The token is 36 characters long.
        assertEquals(36, activity.getIntent().getStringExtra("phone_token").length());
        // Once the code has been used, the server no longer holds one for the number.
        assertNull(RegistrationRoutes.code(rule.server, "+15550100"));
    }

    @Test
    public void grantingGoesOnAndABadNumberOrAWrongCodeShowTheServersMessage() throws Exception {
        final RegistrationPhoneActivity activity = openFromWelcome();
        activity.findViewById(R.id.button_grand_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The phone-state permission is the second one the button requests.
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[1]);
        // Grants in the shadow application before the result is delivered, so later permission
        // checks also see it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Results are given for the first two requested permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step(activity) instanceof RegistrationPhoneFragment);

        final TextView error = (TextView) activity.findViewById(R.id.phone_error);
        ((EditText) activity.findViewById(R.id.phone)).setText("12");
        activity.findViewById(R.id.phone_send_code).performClick();
        await(() -> error.getText().length() > 0);
        assertEquals("Invalid phone number", error.getText().toString());

        ((EditText) activity.findViewById(R.id.phone)).setText("+15550100");
        activity.findViewById(R.id.phone_send_code).performClick();
        await(() -> activity.findViewById(R.id.phone_code).isShown());
        ((EditText) activity.findViewById(R.id.phone_code)).setText("wrong");
        activity.findViewById(R.id.phone_confirm).performClick();
        await(() -> error.getText().length() > 0);
        assertEquals("Wrong code", error.getText().toString());
        // A wrong code leaves no token in the intent.
        assertFalse(activity.getIntent().hasExtra("phone_token"));

        // a registration started again from the start asks no more for the granted permission
        assertTrue(step(openFromWelcome()) instanceof RegistrationPhoneFragment);
    }
}
