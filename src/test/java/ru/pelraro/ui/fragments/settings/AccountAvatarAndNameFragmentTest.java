/*
 * Robolectric tests of the account avatar-and-name screen, reached the way a user reaches it:
 * through the "name_and_avatar" entry of the settings hub, against the fake mail server that
 * ServerRule runs. The setup and each test drive the UI with clicks, then poll with waitFor until
 * the server or the local account data reflects the change. waitFor idles the main looper on each
 * poll. Renaming goes through ChangeNameDialog. An avatar goes through the source dialog, the
 * picker result, CropAvatarActivity and an upload; the server records the uploaded bytes and how
 * often the avatar is fetched.
 */
package ru.pelraro.ui.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import mailserver.AccountRoutes;
import mailserver.AvatarRoutes;
import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.data.cmd.server.ChangeAvatarCommand;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.GalleryActivity;
import ru.pelraro.ui.dialogs.ChangeNameDialog;
import ru.pelraro.ui.settings.AccountAvatarAndNameActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountAvatarAndNameFragmentTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private AccountAvatarAndNameActivity activity;
    private ListView list;

    @Before
    public void openFromTheHub() throws Exception {
        // Seeds the signed-in account and its server-side name; the wait at the end of setup only
        // ends once the first row shows this first name.
        rule.signedIn("anna@example.com");
        MailRoutes.setName(rule.server, "anna@example.com", "Anna", "Smith");
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The intent is taken from the hub's own preference, so the screen starts exactly as the
        // hub entry starts it.
        Intent intent = ((PreferenceFragment) hub.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("name_and_avatar").getIntent();
        activity = Robolectric.buildActivity(AccountAvatarAndNameActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.accounts_list);
        // Without this wait a test could begin before the loaded name is on screen; row() lays the
        // list out again on each poll.
        waitFor(() -> "Anna".equals(row(R.id.first_name).getText().toString()));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 polls of 50 ms, about 10 seconds, each running the main-thread work that
        // background tasks posted. A condition still false at the end does not fail here, so
        // callers assert afterwards.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private TextView row(int id) {
        // Measuring and laying out the list makes it create its child rows, so getChildAt(0)
        // returns the first account's row with whatever the adapter holds now.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return (TextView) list.getChildAt(0).findViewById(id);
    }

    private String firstName() {
        // Reads the first name stored on the account itself, apart from what the screen or the
        // server shows.
        return AccountManager.get(activity).getUserData(new Account("anna@example.com", "park.exchange.client.app"), "account_key_first_name");
    }

    private void rename(String name) {
        // The first-name field opens ChangeNameDialog; idling commits the dialog fragment so
        // findFragmentByTag can see it.
        row(R.id.first_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((ChangeNameDialog) activity.getSupportFragmentManager().findFragmentByTag("tag_change_name_dialog")).getDialog();
        ((EditText) dialog.findViewById(android.support.v4.R.id.text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void nameIsSavedHereThenOnTheServerAndARefusalRollsItBack() throws Exception {
        // The new name is on the account at once, before any server round trip. The server then
        // holds it joined with the unchanged last name, and the row refreshes.
        rename("Anya");
        assertEquals("Anya", firstName());
        waitFor(() -> AccountRoutes.getName(rule.server, "anna@example.com").equals("Anya Smith"));
        assertEquals("Anya Smith", AccountRoutes.getName(rule.server, "anna@example.com"));
        waitFor(() -> row(R.id.first_name).getText().toString().equals("Anya"));

        // An empty first name is also written locally at once. After the server request fails, the
        // account goes back to "Anya", the server keeps "Anya Smith" and a network error toast is
        // shown.
        rename("");
        assertEquals("", firstName());
        waitFor(() -> "Anya".equals(firstName()));
        assertEquals("Anya", firstName());
        assertEquals("Anya Smith", AccountRoutes.getName(rule.server, "anna@example.com"));
        assertEquals("Network error. Please try again later", ShadowToast.getTextOfLatestToast());
    }

    private void pickSource(int position) {
        // The first row's avatar opens the photo source dialog, whose tag is used exactly as
        // spelled.
        list.getChildAt(0).findViewById(R.id.account_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ((ChoosePhotoDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_SELECT_AVATAR_COURCE")).getDialog()).getListView();
        // Clicks the source at this position as a tap would; idling then lets the dialog's handler
        // start the next activity.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks an image of the side in another app, crops it and uploads it.
     */
    private File uploadPicked(int side) throws Exception {
        // Source 1 starts an external picker; its intent is captured rather than opening another
        // app.
        pickSource(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Writes a blank PNG of side×side pixels, e.g. 800 gives 800×800, whose file URI is
            // returned as the picker's result.
            Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        // Handling the pick result starts the crop screen; that intent is replayed in a real
        // CropAvatarActivity.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        CropAvatarActivity cropping = Robolectric.buildActivity(CropAvatarActivity.class, crop).setup().get();
        ((ViewGroup) ((ViewGroup) cropping.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropping).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The path in the crop result lets the caller compare that file's bytes with what the
        // server received.
        return new File(shadowOf(cropping).getResultIntent().getStringExtra("extra_file_path"));
    }

    @Test
    public void aPickedImageIsCroppedAndUploaded() throws Exception {
        File cropped = uploadPicked(800);
        waitFor(() -> AccountRoutes.getAvatar(rule.server, "anna@example.com") != null);
        // The upload carries the cropped file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), AccountRoutes.getAvatar(rule.server, "anna@example.com"));
        waitFor(() -> AvatarRoutes.served(rule.server, "anna@example.com") > 0);
        // After the upload, the avatar route serves this account's avatar exactly once.
        assertEquals(1, AvatarRoutes.served(rule.server, "anna@example.com"));

        // The gallery needs the storage permission: it is asked for, and the gallery opens once given.
        pickSource(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The grant is recorded on the shadow application and then delivered by calling the result
        // callback directly, since Robolectric shows no permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedImageAndATimeoutShowTheirOwnMessages() throws Exception {
        // A 50×50 image gets through picking and cropping but ends in the "too small" toast.
        uploadPicked(50);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The photo is too small", ShadowToast.getTextOfLatestToast());

        // Uploads now take 1500 ms while the command gives up after 300 ms, so the next upload
        // ends in a timeout.
        AccountRoutes.delayUploads(rule.server, 1500);
        ChangeAvatarCommand.sTimeoutMillis = 300;
        try {
            uploadPicked(800);
            // Waits for the toast to change from the previous message, because that earlier toast
            // is still the latest one.
            waitFor(() -> !"The photo is too small".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // sTimeoutMillis is static and outlives this test, so it is set back to 30000 even
            // when the upload throws.
            ChangeAvatarCommand.sTimeoutMillis = 30000;
        }
        assertEquals(activity.getString(R.string.avatar_operation_timeout), ShadowToast.getTextOfLatestToast());
    }
}
