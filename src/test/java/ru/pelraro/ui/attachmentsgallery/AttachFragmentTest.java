package ru.pelraro.ui.attachmentsgallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowActivity;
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
import ru.pelraro.config.ConfigProvider;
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
    static final byte[] TEXT = "Day 1: the river. Day 2: the hills.".getBytes(StandardCharsets.UTF_8);

    @Rule
    public final ServerRule rule = new ServerRule();
    MailRoutes.Message message;
    AttachRoutes.Attachment picture;
    AttachRoutes.Attachment text;
    AttachmentGalleryActivity gallery;

    @Before
    public void setUp() {
        Locator.from(RuntimeEnvironment.getApplication()).register(ConfigProvider.class, new ConfigProvider());
        rule.signedIn(LOGIN);
        message = MailRoutes.addMessage(rule.server, LOGIN, MailRoutes.INBOX, "x@y.ru", "Trip", "Photos", 1);
        picture = AttachRoutes.addAttachment(rule.server, LOGIN, message, "river.png", "image/png", AttachRoutes.samplePng());
        text = AttachRoutes.addAttachment(rule.server, LOGIN, message, "route.txt", "text/plain", TEXT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The message opened on the main screen, then its attachment at position tapped: the gallery
     * that the tap starts.
     */
    AttachmentGalleryActivity open(int position) throws Exception {
        tap(openMessage(), position);
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    SlideStackActivity openMessage() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SlideStackActivity.class)).setup().get();
        ListView mails = (ListView) main.findViewById(R.id.mail_list);
        waitFor(() -> mails.getAdapter().getCount() > 0);
        mails.performItemClick(mails.getAdapter().getView(0, null, mails), 0, 0);
        LinearLayout attaches = (LinearLayout) main.findViewById(R.id.mail_view_attaches);
        waitFor(() -> attaches.getChildCount() > 1);
        return main;
    }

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

    View view(int id) {
        return page().getView().findViewById(id);
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void aTappedAttachmentOpensInTheGalleryDownloadedWithItsProgress() throws Exception {
        open(1);
        assertTrue(page() instanceof FileAttachFragment);
        assertEquals("route.txt", text(R.id.unknown_file_title));
        waitFor(() -> page().hasFile());
        assertEquals("35 B / 35 B", text(R.id.progress_message));
        assertTrue(shown(R.id.open_btn));
        assertTrue(!shown(R.id.determinate_progress) && !shown(R.id.error_loading_container));

        open(0);
        assertTrue(page() instanceof ImageFragment);
        waitFor(() -> page().hasFile());
        assertTrue(shown(R.id.attach_image));
        assertNotNull(((ImageView) view(R.id.attach_image)).getDrawable());
    }

    /**
     * The download waits while the test holds the stand-in: cancel stops it for good, with the
     * error state, which a recreated screen shows again; retry loads it.
     */
    @Test
    public void cancelStopsTheDownloadAndRetryRestartsIt() throws Exception {
        SlideStackActivity main = openMessage();
        ActivityController<AttachmentGalleryActivity> controller;
        synchronized (rule.server) {
            controller = tap(main, 1);
            assertTrue(shown(R.id.determinate_progress));
            view(R.id.cancel_btn).performClick();
        }
        settle();
        assertFalse(page().hasFile());
        assertTrue(shown(R.id.error_loading_container) && shown(R.id.retry_loading_btn));

        controller.recreate();
        gallery = controller.get();
        settle();
        assertTrue(shown(R.id.error_loading_container) && shown(R.id.retry_loading_btn));
        view(R.id.retry_loading_btn).performClick();
        waitFor(() -> page().hasFile());
        assertTrue(shown(R.id.open_btn));
    }

    @Test
    public void aServerErrorShowsTheErrorStateAndADeletedMessageClosesTheGallery() throws Exception {
        AttachRoutes.loseContent(rule.server, text);
        open(1);
        waitFor(() -> shown(R.id.error_loading_container));
        assertTrue(shown(R.id.retry_loading_btn) && !shown(R.id.open_btn));

        AttachRoutes.deleteMessage(rule.server, LOGIN, message);
        view(R.id.retry_loading_btn).performClick();
        waitFor(() -> gallery.isFinishing());
        assertTrue(shadowOf(gallery).getResultIntent().getBooleanExtra("mail_deleted", false));
    }

    /**
     * A good connection loads the page next to the one shown at once; else a page loads when shown.
     */
    @Test
    public void onAGoodConnectionNeighbouringPagesLoadAtOnce() throws Exception {
        open(0);
        waitFor(() -> page().hasFile());
        assertFalse(neighbour().hasFile());

        for (int i = 0; i < 10; i++) {
            ConnectionClassManager.getInstance().addBandwidth(100000, 1000);
        }
        open(0);
        waitFor(() -> neighbour().hasFile());
        assertTrue(neighbour().hasFile());
        ConnectionClassManager.getInstance().reset();
    }

    AttachFragment neighbour() {
        for (android.support.v4.app.Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AttachFragment && fragment != page()) {
                return (AttachFragment) fragment;
            }
        }
        return null;
    }

    Intent started() {
        return shadowOf(gallery).getNextStartedActivity();
    }

    void waitForToast(int text, Object arg) throws Exception {
        String expected = gallery.getString(text, arg);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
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
        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_open);
        assertEquals(open.getData(), ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_share);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        view(R.id.open_btn).performClick();
        assertEquals(gallery.getString(R.string.application_unavailable_to_open_this_file), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.unsupported_file_format_message) && !shown(R.id.open_btn));
    }

    @Test
    public void aDownloadedFileIsSavedToDownloadsOrToAPickedFolder() throws Exception {
        open(1);
        waitFor(() -> page().hasFile());
        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_save_attach);
        File saved = new File(DirectoryRepository.from(gallery).getDefaultSaveDir(), "route.txt");
        waitForToast(R.string.file_saved_in_folder, saved.getPath());
        assertArrayEquals(TEXT, Files.readAllBytes(saved.toPath()));

        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_save_as);
        Intent pick = started();
        MailFileBrowserActivity browser = Robolectric.buildActivity(MailFileBrowserActivity.class, pick).setup().get();
        browser.findViewById(R.id.file_browser_select).performClick();
        shadowOf(gallery).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        File copy = new File(Environment.getExternalStorageDirectory(), "route.txt");
        waitForToast(R.string.file_saved_in_folder, copy.getPath());
        assertArrayEquals(TEXT, Files.readAllBytes(copy.toPath()));
    }
}
