package ru.pelraro.ui.attachmentsgallery;

import android.Manifest;
import android.content.Intent;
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

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import mailserver.AttachRoutes;
import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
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

    /**
     * The message opened on the main screen, then its attachment at position tapped: the gallery
     * that the tap starts.
     */
    AttachmentGalleryActivity open(int position) throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SlideStackActivity.class)).setup().get();
        ListView mails = (ListView) main.findViewById(R.id.mail_list);
        waitFor(() -> mails.getAdapter().getCount() > 0);
        mails.performItemClick(mails.getAdapter().getView(0, null, mails), 0, 0);
        LinearLayout attaches = (LinearLayout) main.findViewById(R.id.mail_view_attaches);
        waitFor(() -> attaches.getChildCount() > position);
        attaches.getChildAt(position).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        gallery = Robolectric.buildActivity(AttachmentGalleryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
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
}
