/*
 * Shows a message's attachments in a ViewPager, one page each, opening on a given position; the
 * message itself travels in the launching intent. The pager adapter decides which page is shown.
 * The activity passes the back key and the save-all action to that page and takes readiness
 * callbacks from it. Saving to the cloud runs in a progress dialog found by its tag, and a failure
 * result offers a retry through a message anchored in the layout. As an animator listener, the
 * activity hides the toolbar controls while an animation runs.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.Features;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.BaseDialogFragment;
import ru.pelraro.ui.dialogs.SaveToCloudAttachesProgress;
import ru.pelraro.ui.fragments.mailbox.CloudActivity;
import ru.pelraro.ui.fragments.mailbox.CloudDialogLauncher;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;
import ru.pelraro.ui.fragments.mailbox.SaveAllAttachesEvent;
import ru.pelraro.util.DirectoryRepository;
import ru.pelraro.utils.immerse.ImmerseEffect;

/**
 * The attachments of a message, a page each, opened on one of them. Its menu saves them all: to
 * the phone's Downloads, or to the mailbox's cloud.
 */
public class AttachmentGalleryActivity extends BaseMailActivity implements AttachFragment.AttachHost,
        Animator.AnimatorListener, CloudActivity, BaseDialogFragment.ResultHandler {
    private static final String EXTRA_CONTENT = "content";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_FROM = "from";
    /**
     * Tag of the cloud-save progress dialog; while it is in the fragment manager, that save counts
     * as running.
     */
    private static final String TAG_SAVE_ALL_TO_CLOUD = "SAVE_ALL_TO_CLOUD";

    private MailMessageContent content;
    private AttachPagerAdapter adapter;
    private ImmerseEffect immerseEffect;

    /**
     * The gallery of the message's attachments, on the one at position; from names the screen it
     * is opened from.
     */
    public static Intent createIntent(Context context, MailMessageContent content, int position, String from) {
        return new Intent(context, AttachmentGalleryActivity.class).putExtra(EXTRA_CONTENT, content)
                .putExtra(EXTRA_POSITION, position).putExtra(EXTRA_FROM, from);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachments_gallery);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        immerseEffect = new ImmerseEffect(toolbar);
        // Put in the intent extras by createIntent; a recreated activity reads it from the same
        // intent.
        content = (MailMessageContent) getIntent().getSerializableExtra(EXTRA_CONTENT);
        List<AttachPagerAdapter.AttachHolder> holders = new ArrayList<>();
        // Only attachments with ATTACHMENT disposition get pages, and their holders carry no
        // preview info.
        for (Attach attach : content.getAttachList(Attach.Disposition.ATTACHMENT)) {
            holders.add(new AttachPagerAdapter.AttachHolder(attach, null));
        }
        adapter = new AttachPagerAdapter(getSupportFragmentManager(), holders, content.getMessageId(),
                content.getAccount(), getIntent().getStringExtra(EXTRA_FROM), savedInstanceState != null);
        ViewPager pager = (ViewPager) findViewById(R.id.attach_pager);
        pager.setAdapter(adapter);
        // With no position extra, the gallery opens on the first page.
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
    }

    /**
     * The page shown; null before the pager has added it.
     */
    public AttachFragment getCurrentPage() {
        return adapter.getCurrentPage();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The cloud item is removed on every preparation while the feature is unsupported;
        // returning true keeps the menu shown.
        if (!CommonDataManager.from(this).isFeatureSupported(Features.SAVE_TO_CLOUD)) {
            menu.removeItem(R.id.toolbar_action_save_all_to_cloud);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.toolbar_action_save_all_attachments:
            // Copies the whole attachment list, not just the current page's attachment. The page
            // shown runs the save event, which gets the message's attachments folder and the
            // default save folder.
            List<AttachInformation> attaches = new ArrayList<AttachInformation>(content.getAttachList(Attach.Disposition.ATTACHMENT));
            getCurrentPage().performAccess(new SaveAllAttachesEvent<>(getCurrentPage(), attaches, content.getMessageId(),
                    DirectoryRepository.from(this).getAttachesDir(content.getAccount(), content.getMessageId()).getPath(),
                    DirectoryRepository.from(this).getDefaultSaveDir().getPath()));
            return true;
        case R.id.toolbar_action_save_all_to_cloud:
            saveAllToCloud();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void saveAllToCloud() {
        // A tap while the dialog is already showing does not open a second one.
        if (getSupportFragmentManager().findFragmentByTag(TAG_SAVE_ALL_TO_CLOUD) == null) {
            SaveToCloudAttachesProgress.newInstance(getResources(), content).show(getSupportFragmentManager(), TAG_SAVE_ALL_TO_CLOUD);
        }
    }

    /**
     * Saving all to the cloud failed for now: the message offers to try again.
     */
    @Override
    public void handleDialogResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only results that carry a true retry extra show the message; all others are ignored.
        if (data != null && data.getBooleanExtra("retry", false)) {
            showMessage(new CloudMessageBuilder().setMessage(getString(R.string.save_to_cloud_unable_to_upload_all))
                    .setAction(getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A retry goes through the same guarded start, so a save still running
                            // is not started twice.
                            saveAllToCloud();
                        }
                    }));
        }
    }

    @Override
    public boolean showMessage(CloudMessageBuilder builder) {
        // Messages are anchored to the layout's snackbar_anchor view, and the method always
        // reports the message as shown.
        CloudDialogLauncher.from(findViewById(R.id.snackbar_anchor)).show(builder);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The page gets the back key first; the activity closes only when there is no page yet or
        // the page declines the key.
        if (getCurrentPage() == null || !getCurrentPage().onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * A gallery-wide save to the cloud is running.
     */
    @Override
    public boolean hasPendingWork() {
        return getSupportFragmentManager().findFragmentByTag(TAG_SAVE_ALL_TO_CLOUD) != null;
    }

    @Override
    public ImmerseEffect getImmerseEffect() {
        return immerseEffect;
    }

    /**
     * The page shown is ready: its menu items follow its state.
     */
    @Override
    public void onAttachReady() {
        // Rebuilding the menu runs onPrepareOptionsMenu again, which removes the cloud item again
        // where it is unsupported.
        invalidateOptionsMenu();
    }

    /**
     * The controls give way to the closing page.
     */
    public void onCloseAnimationStarted() {
        immerseEffect.showControls(false);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Controls stay hidden while an animation runs and come back at its end. Android also
        // calls onAnimationEnd after a cancel, so the empty cancel handler needs no code.
        immerseEffect.showControls(false);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        immerseEffect.showControls(true);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Where an attachment's preview was on the screen it opens from, to animate from, in screen
     * coordinates.
     */
    public static class PreviewInfo implements Serializable {
        private static final long serialVersionUID = -2870431587310021473L;

        public final int startX;
        public final int startY;
        public final int width;
        public final int height;

        public PreviewInfo(int startX, int startY, int width, int height) {
            this.startX = startX;
            this.startY = startY;
            this.width = width;
            this.height = height;
        }
    }
}
