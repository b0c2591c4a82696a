/*
 * Robolectric tests for the registration form step that follows phone confirmation. openForm opens
 * the flow from the welcome screen, taps skip, confirms PHONE with the test server, and checks
 * that the current step is RegistrationMyComFragment. Each test fills the form with fill, taps
 * next, and checks success through assertRegistered: the activity finishes with RESULT_OK, starts
 * the welcome screen with its share offer, and both the server and the AccountManager hold the new
 * account's name, phone, type and token. Other tests cover avatar picking and cropping, the
 * validation errors that errors collects, taken-address suggestions, and resuming a form saved in
 * ReturnParamsStorage.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import mailserver.AccountRoutes;
import mailserver.PhoneRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.logic.navigation.restoreauth.ReturnParamsStorage;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.WelcomeActivity;
import ru.pelraro.ui.WelcomeActivityTest;
import ru.pelraro.ui.fragments.settings.ChoosePhotoDialog;
import ru.pelraro.ui.fragments.settings.SettingsActivity;
import ru.pelraro.ui.fragments.settings.SettingsActivityTest;
import ru.pelraro.ui.registration.RegistrationPhoneActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.ui.registration.RegistrationPhoneActivityTest.await;
import static ru.pelraro.ui.registration.RegistrationPhoneActivityTest.confirmPhone;
import static ru.pelraro.ui.registration.RegistrationPhoneActivityTest.openFromWelcome;
import static ru.pelraro.ui.registration.RegistrationPhoneActivityTest.step;

@RunWith(RobolectricTestRunner.class)
public class RegistrationMyComFragmentTest {
    /**
     * This is the confirmed number. The server check in assertRegistered expects it without the
     * leading plus, while the account's user data keeps it as written here.
     */
    private static final String PHONE = "+15550100";
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    private RegistrationPhoneActivity openForm() throws Exception {
        RegistrationPhoneActivity activity = openFromWelcome();
        activity.findViewById(R.id.button_skip).performClick();
        // Idling lets the step switch after skip finish before the phone is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        confirmPhone(activity, rule.server, PHONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step(activity) instanceof RegistrationMyComFragment);
        return activity;
    }

    /**
     * Only the part before the domain goes into the address field; assertRegistered expects the
     * server to create the full address under its own domain.
     */
    private static void fill(Activity activity, String first, String last, String email) {
        ((EditText) activity.findViewById(R.id.username)).setText(first);
        ((EditText) activity.findViewById(R.id.last_name)).setText(last);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
    }

    /**
     * Joins the text of each child of the error container with newlines and no leading newline, so
     * three errors give "A\nB\nC" and no errors give "".
     */
    private static String errors(Activity activity) {
        StringBuilder text = new StringBuilder();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.linear_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(i == 0 ? "" : "\n").append(((TextView) list.getChildAt(i)).getText());
        }
        return text.toString();
    }

    /**
     * This must be called after next has been tapped. It waits for the activity to finish, then
     * checks the result, the share intent, the server records and the stored account.
     */
    private void assertRegistered(RegistrationPhoneActivity activity, String email) throws Exception {
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("show_reg_share", false));
        // The server keeps the first and last names joined by a space.
        assertEquals("Ann Lee", AccountRoutes.getName(rule.server, email));
        assertEquals("15550100", PhoneRoutes.getPhone(rule.server, email));
        AccountManagerWrapper accounts = Authenticator.getAccountManagerWrapper(context);
        Account account = new Account(email, "park.exchange.client.app");
        // The account made through phone registration is marked with type "SMS" and keeps the
        // number as entered.
        assertEquals("SMS", accounts.getUserData(account, "type"));
        assertEquals(PHONE, accounts.getUserData(account, "phone_number"));
        assertEquals(36, accounts.peekAuthToken(account, "ru.pelraro").length());
    }

    @Test
    public void theFormCreatesTheMailboxAndSignsItIn() throws Exception {
        RegistrationPhoneActivity activity = openForm();
        fill(activity, "Ann", "Lee", "ann.lee");
        activity.findViewById(R.id.next).performClick();
        assertRegistered(activity, "ann.lee@example.com");
    }

    @Test
    public void aPhotoFromAnotherAppIsCroppedShownAndUploadedWithTheNewMailbox() throws Exception {
        RegistrationPhoneActivity activity = openForm();
        // the gallery asks for the storage permission; an interrupted request answers with nothing
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Source 0 asks for the storage permission, which was just denied.
        pickPhotoSource(activity, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Empty permission and result arrays are the answer an interrupted request gives.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        // Source 1 starts a chooser for another app, and the test answers it on that app's behalf.
        pickPhotoSource(activity, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A 300 by 300 PNG in the cache directory serves as the photo the other app returns.
        File picked = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        // Once given the picked file, the form starts the crop screen.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        CropAvatarActivity cropping = Robolectric.buildActivity(CropAvatarActivity.class, crop).setup().get();
        // Tapping every button on the crop screen confirms the crop, and the screen's result
        // carries the path of the cropped file.
        for (View view : cropping.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
        File cropped = new File(shadowOf(cropping).getResultIntent().getStringExtra("extra_file_path"));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropping).getResultIntent());
        final Button avatarButton = (Button) activity.findViewById(R.id.account_avatar_text_button);
        // The avatar button's text changes once the cropped photo is applied.
        await(() -> "Change the photo".equals(avatarButton.getText().toString()));

        fill(activity, "Ann", "Lee", "ann.lee");
        activity.findViewById(R.id.next).performClick();
        assertRegistered(activity, "ann.lee@example.com");
        // The uploaded avatar must equal the cropped file byte for byte, not the picked PNG.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), AccountRoutes.getAvatar(rule.server, "ann.lee@example.com"));
    }

    /**
     * Opens the avatar source dialog, finds it by its fragment tag, and clicks the list item at
     * the given index, passing the adapter's view for that position.
     */
    private static void pickPhotoSource(RegistrationPhoneActivity activity, int item) {
        activity.findViewById(R.id.add_account_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ((ChoosePhotoDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_SELECT_AVATAR_SOURCE")).getDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
    }

    @Test
    public void emptyOrInvalidFieldsAndATakenAddressShowTheirErrorsAndTheAgreementIsConfigured() throws Exception {
        WelcomeActivityTest.ownConfigProvider().setConfiguration(
                WelcomeActivityTest.holder("{\"agreement_url\": \"https://b.ru/terms\"}"));
        // Creating this mailbox beforehand makes the address that fill enters a taken one.
        rule.server.addMailbox("ann.lee@example.com", "secret");
        final RegistrationPhoneActivity activity = openForm();
        assertEquals("https://b.ru/terms", ((TextView) activity.findViewById(R.id.agreement)).getUrls()[0].getURL());

        activity.findViewById(R.id.next).performClick();
        // An empty form reports all three missing fields in this order.
        assertEquals("Enter your first name\nEnter your last name\nEnter an address", errors(activity));
        // The space makes the address invalid, and that error replaces the three earlier ones.
        fill(activity, "Ann", "Lee", "ann lee");
        activity.findViewById(R.id.next).performClick();
        assertEquals(context.getString(R.string.registration_error_invalid_email), errors(activity));

        fill(activity, "Ann", "Lee", "ann.lee");
        activity.findViewById(R.id.next).performClick();
        final ViewGroup suggestions = (ViewGroup) activity.findViewById(R.id.email_suggestions);
        // Suggestions arrive only after the server reports the address as taken, so the test waits
        // for them.
        await(() -> suggestions.getChildCount() > 0);
        assertEquals("This address is taken. Pick another one", errors(activity));
        // The first suggestion is the last name, a dot, then the first name.
        assertEquals("lee.ann", ((TextView) suggestions.getChildAt(0)).getText().toString());
        // Tapping a suggestion copies it into the address field, and the registration that follows
        // uses it.
        suggestions.getChildAt(0).performClick();
        assertEquals("lee.ann", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        activity.findViewById(R.id.next).performClick();
        assertRegistered(activity, "lee.ann@example.com");
    }

    @Test
    public void aLeftFormIsOfferedBackFilledInAndStartingOverDropsIt() throws Exception {
        RegistrationPhoneActivity left = openForm();
        fill(left, "Ann", "Lee", "ann.lee");
        // Pausing with a filled form stores it so that the next opening can offer it back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(left);

        RegistrationPhoneActivity again = openFromWelcome();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.register_interrupted_text),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // no account on the phone yet: the prompt can only be answered
        assertFalse(shadowOf(prompt).isCancelable());
        // The positive answer refills the form from the stored values.
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann.lee", ((EditText) again.findViewById(R.id.email)).getText().toString());
        assertEquals("Lee", ((EditText) again.findViewById(R.id.last_name)).getText().toString());
        again.findViewById(R.id.next).performClick();
        await(again::isFinishing);
        // The pause after finishing must not store the form again: storage stays empty.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(again);
        assertNull(new ReturnParamsStorage(context).load());
        assertEquals("Ann Lee", AccountRoutes.getName(rule.server, "ann.lee@example.com"));
        // the restored form has no phone: the profile the main screen loads brings it
        SettingsActivity hub = SettingsActivityTest.openFromTheMainScreen("Ann Lee");
        assertEquals(PHONE, ((PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("phone").getSummary());

        // An account now exists on the device, which is why the second prompt can be cancelled.
        left = openForm();
        fill(left, "Bo", "Lee", "bo.lee");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(left);
        openFromWelcome();
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(prompt).isCancelable());
        // The negative answer drops the stored form.
        prompt.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new ReturnParamsStorage(context).load());
    }
}
