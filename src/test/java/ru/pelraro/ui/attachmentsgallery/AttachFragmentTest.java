/*
 * Robolectric tests drive the attachment gallery end to end against the test mail server that
 * ServerRule provides. Each test signs in, opens the main screen, taps the message and one of its
 * attachments, and then builds the gallery by hand from the intent the main screen started. setUp
 * seeds one message with a PNG and a text attachment. The helpers read the current page, its
 * views, the started intents and the toasts, and waitFor polls a condition while it advances the
 * main looper, so background downloads and posted UI work can finish. The tests check download
 * progress, cancel and retry, server errors, opening, sharing, saving and cloud upload.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.facebook.network.connectionclass.ConnectionClassManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import mailserver.AttachRoutes;
import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.DirectoryRepository;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttachFragmentTest {
    static final String LOGIN = "a@b.ru";
    /**
     * The text is plain ASCII, so it encodes to exactly 35 bytes, which is why the finished
     * progress line reads "35 B / 35 B".
     */
    static final byte[] TEXT = "Day 1: the river. Day 2: the hills.".getBytes(StandardCharsets.UTF_8);

    /**
     * The cancel test locks its server object to hold downloads back, and the route helpers seed
     * it with data.
     */
    @Rule
    public final ServerRule rule = new ServerRule();
    /**
     * Kept so a test can delete the message from the server later.
     */
    MailRoutes.Message message;
    /**
     * The text attachment's handle, which the tests pass to loseContent to make its download fail.
     */
    AttachRoutes.Attachment text;
    /**
     * Set by tap and reassigned after recreate, because page(), view(), started() and menu() all
     * read this field.
     */
    AttachmentGalleryActivity gallery;

    /**
     * The support file provider keeps the roots it found first: those of an earlier test's app.
     */
    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // A new ConfigProvider is registered for this test's application, so the feature
        // configuration the cloud test changes starts from a new provider in each test.
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, new ConfigProvider());
        rule.signedIn(LOGIN);
        message = MailRoutes.addMessage(rule.server, LOGIN, MailRoutes.INBOX, "x@y.ru", "Trip", "Photos", 1);
        // The picture is added before the text, which makes it position 0 in the message's
        // attachment strip and the text position 1; open(0) and open(1) rely on this order.
        AttachRoutes.addAttachment(rule.server, LOGIN, message, "river.png", "image/png", AttachRoutes.samplePng());
        text = AttachRoutes.addAttachment(rule.server, LOGIN, message, "route.txt", "text/plain", TEXT);
        // Storage permission is granted up front; the share test denies it on purpose to see the
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Up to 200 rounds of a real 20 ms sleep plus 20 ms of main-looper time, so about 4 s in all.
     * The sleep lets server and download threads run, and idleFor also runs delayed posts. It
     * returns quietly on timeout, so callers assert the condition again afterwards.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * A fixed pause used when the expected state is the absence of something, so there is nothing
     * to poll for. The condition is true only on the call where steps is already 25: the calls
     * with 0 to 24 fail, so the loop sleeps 25 rounds (about 500 ms) before it stops.
     */
    static void settle() throws Exception {
        waitFor(new Callable<Boolean>() {
            int steps;

            public Boolean call() {
                return steps++ == 25;
            }
        });
    }

    /**
     * The message opened on the main screen, its attachment at position tapped: the gallery.
     */
    void open(int position) throws Exception {
        // Each call builds a fresh main screen and gallery. The idle after the tap lets the
        // gallery's first page start loading.
        tap(openMessage(), position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the mail list to fill from the server, opens the first row, then waits until the
     * attachment strip has more than one child, so both attachments are present before any tap.
     */
    SlideStackActivity openMessage() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        ListView mails = (ListView) main.findViewById(R.id.mail_list);
        waitFor(() -> mails.getAdapter().getCount() > 0);
        mails.performItemClick(null, 0, 0);
        LinearLayout attaches = (LinearLayout) main.findViewById(R.id.mail_view_attaches);
        waitFor(() -> attaches.getChildCount() > 1);
        return main;
    }

    /**
     * Clicking only records the started intent on the main screen's shadow; the gallery is then
     * created from that intent and taken through create, start and resume by setup.
     */
    ActivityController<AttachmentGalleryActivity> tap(SlideStackActivity main, int position) {
        ((LinearLayout) main.findViewById(R.id.mail_view_attaches)).getChildAt(position).performClick();
        ActivityController<AttachmentGalleryActivity> controller = Robolectric.buildActivity(
                AttachmentGalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        gallery = controller.get();
        return controller;
    }

    AttachFragment page() {
        return gallery.getCurrentPage();
    }

    /**
     * Returns the first AttachFragment other than the current page, which is the neighbouring page
     * the gallery keeps, or null when there is none.
     */
    AttachFragment neighbour() {
        for (android.support.v4.app.Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AttachFragment && fragment != page()) {
                return (AttachFragment) fragment;
            }
        }
        return null;
    }

    View view(int id) {
        return page().getView().findViewById(id);
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so calling it twice reads
     * two different starts.
     */
    Intent started() {
        return shadowOf(gallery).getNextStartedActivity();
    }

    void menu(int id) {
        shadowOf(gallery).clickMenuItem(id);
    }

    /**
     * The expected text is formatted from the resource and arg. It is asserted after the wait, so
     * a timeout fails with the actual toast text shown.
     */
    void waitForToast(int text, Object arg) throws Exception {
        String expected = gallery.getString(text, arg);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /**
     * A picture shows; on a good connection the page next to it loads at once, else when shown.
     */
    @Test
    public void aTappedAttachmentOpensInTheGalleryDownloadedWithItsProgress() throws Exception {
        // Position 1 is route.txt, which opens as a generic file page rather than an image page.
        open(1);
        assertTrue(page() instanceof FileAttachFragment);
        assertEquals("route.txt", ((TextView) view(R.id.unknown_file_title)).getText().toString());
        waitFor(() -> page().hasFile());
        assertEquals("35 B / 35 B", ((TextView) view(R.id.progress_message)).getText().toString());
        assertTrue(shown(R.id.open_btn) && !shown(R.id.determinate_progress) && !shown(R.id.error_loading_container));

        open(0);
        assertTrue(page() instanceof ImageFragment);
        waitFor(() -> page().hasFile());
        assertTrue(shown(R.id.attach_image));
        // With no bandwidth samples yet, the text page next to the picture has not loaded.
        assertFalse(neighbour().hasFile());

        // Ten samples of 100000 bytes over 1000 ms each raise the connection estimate so that the
        // next gallery counts as being on a good connection.
        for (int i = 0; i < 10; i++) {
            ConnectionClassManager.getInstance().addBandwidth(100000, 1000);
        }
        // A new gallery is opened so its neighbour is set up under the raised estimate.
        open(0);
        waitFor(() -> neighbour().hasFile());
        assertTrue(neighbour().hasFile());
        // The connection estimate is a process-wide singleton, so it is cleared to keep later
        // tests on the default connection.
        ConnectionClassManager.getInstance().reset();
    }

    /**
     * The download waits while the test holds the stand-in: cancel stops it for good, with the
     * error state, which a recreated screen shows again; retry loads it.
     */
    @Test
    public void cancelStopsTheDownloadAndRetryRestartsIt() throws Exception {
        SlideStackActivity main = openMessage();
        ActivityController<AttachmentGalleryActivity> controller;
        // While this monitor is held the server cannot answer, so the page is still showing
        // determinate progress when cancel is clicked; the lock is released only after the click.
        synchronized (rule.server) {
            controller = tap(main, 1);
            assertTrue(shown(R.id.determinate_progress));
            view(R.id.cancel_btn).performClick();
        }
        settle();
        assertFalse(page().hasFile());
        assertTrue(shown(R.id.error_loading_container) && shown(R.id.retry_loading_btn));

        // recreate destroys and rebuilds the activity and returns a new instance, so the field is
        // reassigned; otherwise page() would read the destroyed gallery.
        gallery = controller.recreate().get();
        settle();
        assertTrue(shown(R.id.error_loading_container) && shown(R.id.retry_loading_btn));
        view(R.id.retry_loading_btn).performClick();
        waitFor(() -> page().hasFile());
        assertTrue(shown(R.id.open_btn));
    }

    /**
     * The gallery's result goes back to the message view that opened it, as the system hands it.
     */
    @Test
    public void aServerErrorShowsTheErrorStateAndADeletedMessageClosesTheGalleryAndTheMessage() throws Exception {
        // The text attachment's content is removed on the server, so its download fails and the
        // page shows the error state.
        AttachRoutes.loseContent(rule.server, text);
        SlideStackActivity main = openMessage();
        tap(main, 1);
        waitFor(() -> shown(R.id.error_loading_container));
        assertTrue(shown(R.id.retry_loading_btn) && !shown(R.id.open_btn));

        // With the message deleted, the retry reaches the server for a message that no longer
        // exists, and the gallery finishes.
        AttachRoutes.deleteMessage(rule.server, LOGIN, message);
        view(R.id.retry_loading_btn).performClick();
        waitFor(() -> gallery.isFinishing());
        // The gallery's result is handed to the main screen by hand, matched by the intent that
        // started the gallery.
        shadowOf(main).receiveResult(gallery.getIntent(), shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(View.GONE, main.findViewById(R.id.mail_view_fragment_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mail_list).getVisibility());
    }

    /**
     * Without the storage permission it is asked first, and the action follows once granted.
     */
    @Test
    public void aDownloadedFileOpensInAnotherAppAndIsShared() throws Exception {
        open(1);
        waitFor(() -> page().hasFile());
        view(R.id.open_btn).performClick();
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The toolbar's open action wraps the same view intent in a chooser, so the inner intent's
        // data must match the open button's URI.
        menu(R.id.toolbar_action_open);
        assertEquals(open.getData(), ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // With the permission denied, share first starts the permission request instead of
        // sharing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(R.id.toolbar_action_share);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This acts as the user granting: the shadow application gets the permission, then the
        // gallery's callback receives the request's own code and permissions.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Share is also wrapped in a chooser, and it sends the same content URI as a stream extra.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // From here the shadow package manager resolves intents against the installed activities.
        // Because nothing handles this view intent, the open fails with the toast and the page
        // switches to the unsupported-format message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        view(R.id.open_btn).performClick();
        assertEquals(gallery.getString(R.string.application_unavailable_to_open_this_file), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.unsupported_file_format_message) && !shown(R.id.open_btn));
    }

    /**
     * Save, save as (a folder picked), and the gallery's save all.
     */
    @Test
    public void attachmentsAreSavedToDownloadsOrToAPickedFolder() throws Exception {
        open(1);
        waitFor(() -> page().hasFile());
        menu(R.id.toolbar_action_save_attach);
        // Save and save all write into the default save directory that DirectoryRepository
        // reports.
        File downloads = DirectoryRepository.from(gallery).getDefaultSaveDir();
        waitForToast(R.string.file_saved_in_folder, new File(downloads, "route.txt").getPath());
        assertArrayEquals(TEXT, Files.readAllBytes(new File(downloads, "route.txt").toPath()));

        // Save as starts a folder picker; the browser is built from that intent, and its select
        // button returns the folder it starts in, which is the external storage root.
        menu(R.id.toolbar_action_save_as);
        Intent pick = started();
        MailFileBrowserActivity browser = Robolectric.buildActivity(MailFileBrowserActivity.class, pick).setup().get();
        browser.findViewById(R.id.file_browser_select).performClick();
        shadowOf(gallery).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        File copy = new File(Environment.getExternalStorageDirectory(), "route.txt");
        waitForToast(R.string.file_saved_in_folder, copy.getPath());
        assertArrayEquals(TEXT, Files.readAllBytes(copy.toPath()));

        // The earlier copy is deleted, so the check below proves that save all wrote route.txt
        // again.
        new File(downloads, "route.txt").delete();
        menu(R.id.toolbar_action_save_all_attachments);
        waitForToast(R.string.all_attaches_saved, downloads.getPath());
        assertArrayEquals(TEXT, Files.readAllBytes(new File(downloads, "route.txt").toPath()));
        assertArrayEquals(AttachRoutes.samplePng(), Files.readAllBytes(new File(downloads, "river.png").toPath()));
    }

    /**
     * Idles first so a dialog opened by posted work exists. It returns the most recent dialog
     * Robolectric recorded, which can be an older one if none is new.
     */
    AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * This build's image actions leave the cloud out (ImageActionsDialog.isCloudEnabled).
     */
    @Test
    public void aPicturesActionsSaveAndShareIt() throws Exception {
        open(0);
        waitFor(() -> page().hasFile());
        view(R.id.attach_image).performLongClick();
        ListView actions = dialog().getListView();
        // Four actions are listed for the picture; the item at position 2 shares it.
        assertEquals(4, actions.getCount());
        actions.performItemClick(null, 2, 2);
        assertEquals(Intent.ACTION_SEND, ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        view(R.id.attach_image).performLongClick();
        // The item at position 0 saves the picture, and its confirmation is a second dialog, so
        // dialog() is called again before the positive button is pressed.
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File saved = new File(DirectoryRepository.from(gallery).getDefaultSaveDir(), "river.png");
        waitForToast(R.string.file_saved_in_folder, saved.getPath());
        assertArrayEquals(AttachRoutes.samplePng(), Files.readAllBytes(saved.toPath()));
    }

    /**
     * Settles, then reads the snackbar text from the gallery's view tree; a snackbar must be on
     * screen or the lookup is null.
     */
    String snackbar() throws Exception {
        settle();
        return ((TextView) gallery.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /**
     * All of the message from the gallery's menu, one from the page; the quota decides what fits.
     * View leads to the cloud app's store page when it isn't installed. Without the feature the
     * menu items are gone.
     */
    @Test
    public void attachmentsAreSavedToTheCloudAsFarAsItsQuotaAllows() throws Exception {
        open(1);
        // The expected cloud folder is the subject followed by the first 8 characters of the
        // message id in parentheses; for an id "abcdef123456" it would be "Trip (abcdef12)".
        String folder = "Trip (" + message.id.substring(0, 8) + ")";
        // The quota equals the PNG's size, so only the picture fits and save all reports 1 of 2.
        AttachRoutes.setCloudQuota(rule.server, LOGIN, AttachRoutes.samplePng().length);
        menu(R.id.toolbar_action_save_all_to_cloud);
        assertEquals(gallery.getString(R.string.save_to_cloud_completed_part, 1, 2, folder), snackbar());

        // Saving the text page alone with the quota already used up gives the cloud-full toast, in
        // its form for one file.
        menu(R.id.toolbar_action_save_to_cloud);
        settle();
        assertEquals(gallery.getResources().getQuantityString(R.plurals.cloud_mail_ru_is_full, 1), ShadowToast.getTextOfLatestToast());

        // 1 << 20 is 1048576 bytes, enough for the text, so this time the single save completes.
        AttachRoutes.setCloudQuota(rule.server, LOGIN, 1 << 20);
        menu(R.id.toolbar_action_save_to_cloud);
        assertEquals(gallery.getString(R.string.save_to_cloud_completed_full_one, folder), snackbar());
        // Two files are now in the cloud: the picture from the first save and the text.
        assertEquals(2, AttachRoutes.cloudFiles(rule.server, LOGIN).size());
        gallery.findViewById(R.id.snackbar_action).performClick();
        assertEquals(gallery.getString(R.string.cloud_link), started().getDataString());

        // With the text's content gone, the upload fails and the snackbar offers retry.
        AttachRoutes.loseContent(rule.server, text);
        menu(R.id.toolbar_action_save_to_cloud);
        assertEquals(gallery.getString(R.string.save_to_cloud_unable_to_upload_one), snackbar());
        assertEquals(gallery.getString(R.string.retry), ((TextView) gallery.findViewById(R.id.snackbar_action)).getText().toString());

        Toolbar toolbar = (Toolbar) gallery.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.toolbar_action_save_to_cloud));
        ConfigHolder holder = new ConfigHolder();
        // A configuration with SAVE_TO_CLOUD set to false is installed; the menu is rebuilt and
        // settled before both cloud items are checked. The plain save-all item stays.
        holder.put(ConfigurationType.OMICRON, new DTORawConfiguration(new JSONObject("{features: {SAVE_TO_CLOUD: false}}")));
        ConfigProvider.from(gallery).setConfiguration(holder);
        gallery.invalidateOptionsMenu();
        settle();
        assertEquals(null, toolbar.getMenu().findItem(R.id.toolbar_action_save_to_cloud));
        assertEquals(null, toolbar.getMenu().findItem(R.id.toolbar_action_save_all_to_cloud));
        assertNotNull(toolbar.getMenu().findItem(R.id.toolbar_action_save_all_attachments));
    }
}
