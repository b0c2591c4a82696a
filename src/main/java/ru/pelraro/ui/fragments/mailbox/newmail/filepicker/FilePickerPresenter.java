/*
 * Keeps a strip of up to 30 of the phone's most recently added images, tracks which are chosen,
 * and turns user actions into closing the picker. init loads the images when storage permission is
 * granted, or asks for it, and onPermissionsResult loads them after a grant. loadThumbnails
 * queries the media store newest first, re-marks paths that restoreState set aside, and pushes the
 * list to the view. Each tap flips one model's choice and recomputes the count and total bytes for
 * the view. Attach returns the chosen files in an intent; every other source closes the picker
 * with no result and opens its screen through the navigator from the dismiss listener.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;

/**
 * The file picker's logic: the phone's recent images, which may be chosen and attached at once,
 * and the actions that lead to the other sources (each closes the picker first).
 */
public class FilePickerPresenter {
    /**
     * Cap on images kept from the query; rows whose path is not a regular file don't count toward
     * it.
     */
    private static final int THUMBNAILS = 30;

    private final Context context;
    private final FilePickerNavigator navigator;
    private final StateInfoProvider info;
    private final PermissionRequester permissions;
    private final FilePickerView view;
    /**
     * Model list handed to the view. The selection flags live here, and tap positions index into
     * it.
     */
    private final List<ThumbnailViewModel> thumbnails = new ArrayList<>();
    /**
     * Paths chosen before a rebuild. restoreState has to fill this before loadThumbnails runs, or
     * the reloaded images come back unchosen.
     */
    private final List<String> restored = new ArrayList<>();

    public FilePickerPresenter(Context context, FilePickerNavigator navigator, StateInfoProvider info,
                        PermissionRequester permissions, FilePickerView view) {
        // Application context, so the presenter holds no activity; it is used for the permission
        // check and the content query.
        this.context = context.getApplicationContext();
        this.navigator = navigator;
        this.info = info;
        this.permissions = permissions;
        this.view = view;
    }

    /**
     * Shows the recent images (once the screen is built), when reading the storage is allowed;
     * asks for it otherwise.
     */
    public void init() {
        // Granted: load now. Not granted but still askable: request it, and onPermissionsResult
        // loads on a grant. Blocked: nothing happens and the strip stays empty.
        if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(context)) {
            MailboxCommandHost.mainThread().execute(this::loadThumbnails);
        } else if (!permissions.isPermissionBlocked(Permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.requestPermission(Permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void loadThumbnails() {
        // Clearing first makes a second load, for example after a grant, replace the list instead
        // of appending to it.
        thumbnails.clear();
        // Only the DATA column (the file path) is read, sorted by DATE_ADDED descending.
        // Try-with-resources closes the cursor, and a null cursor leaves the list empty.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // The size check ends the loop once 30 images are kept, even when more rows remain.
            while (cursor != null && cursor.moveToNext() && thumbnails.size() < THUMBNAILS) {
                File file = new File(cursor.getString(0));
                // Rows that point at missing files or at directories are skipped, so fewer than 30
                // can result.
                if (file.isFile()) {
                    ThumbnailViewModel thumbnail = new ThumbnailViewModel(file);
                    // A restored path re-marks its image; a restored path that is not among the
                    // kept images marks nothing.
                    thumbnail.setSelected(restored.contains(file.getPath()));
                    thumbnails.add(thumbnail);
                }
            }
        }
        view.showThumbnails(thumbnails);
        // Recomputing right after showing makes the selection info and the expansion match the
        // restored choices.
        updateSelection();
    }

    /**
     * Only chosen paths are saved under "selected_thumbnails". With none chosen an empty list is
     * saved, which restores to no choice.
     */
    public void saveState(Bundle outState) {
        ArrayList<String> selected = new ArrayList<>();
        for (ThumbnailViewModel thumbnail : thumbnails) {
            if (thumbnail.isSelected()) {
                selected.add(thumbnail.getFile().getPath());
            }
        }
        outState.putStringArrayList("selected_thumbnails", selected);
    }

    /**
     * The images chosen before the screen was rebuilt are chosen again once they load.
     */
    public void restoreState(Bundle savedInstanceState) {
        // A missing bundle or key leaves restored as it was.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList("selected_thumbnails") != null) {
            restored.addAll(savedInstanceState.getStringArrayList("selected_thumbnails"));
        }
    }

    public void onResume() {
    }

    public void release() {
    }

    /**
     * A tap chooses the image, or lets it go.
     */
    public void onThumbnailClicked(int position) {
        // position must be inside thumbnails; the adapter passes only valid adapter positions.
        ThumbnailViewModel thumbnail = thumbnails.get(position);
        thumbnail.setSelected(!thumbnail.isSelected());
        // The redraw happens on every tap, and onItemSelected follows only when the tap chose the
        // image, not when it let it go.
        view.onItemClicked(position);
        if (thumbnail.isSelected()) {
            view.onItemSelected(position);
        }
        updateSelection();
    }

    private void updateSelection() {
        // Counts the chosen images and sums File.length() in bytes. For example, two chosen files
        // of 1,000 and 2,500 bytes give SelectionInfo(2, 3500). A long keeps the sum clear of int
        // overflow for large photos, and a file that no longer exists adds 0.
        int count = 0;
        long size = 0;
        for (ThumbnailViewModel thumbnail : thumbnails) {
            if (thumbnail.isSelected()) {
                count++;
                size += thumbnail.getFile().length();
            }
        }
        if (count > 0) {
            view.updateSelectionInfo(new SelectionInfo(count, size));
        } else {
            view.hideSelectionInfo();
        }
        // The strip expands, showing its check boxes, exactly while at least one image is chosen.
        view.setThumbnailsExpanded(count > 0);
    }

    /**
     * Closes the picker with the chosen images ("EXT_FILE_SET"), or with nothing when none is
     * chosen.
     */
    public void onAttachClicked() {
        // A set gathers the chosen files. With none chosen, the picker closes with a null intent,
        // the same as cancel.
        HashSet<File> files = new HashSet<>();
        for (ThumbnailViewModel thumbnail : thumbnails) {
            if (thumbnail.isSelected()) {
                files.add(thumbnail.getFile());
            }
        }
        view.finishWithResult(files.isEmpty() ? null : new Intent().putExtra("EXT_FILE_SET", files), null);
    }

    public void onCancelClicked() {
        view.finishWithResult(null, null);
    }

    public void onPermissionsResult(String[] names, int[] grantResults) {
        // Only the first result is read, since init asks for a single permission. On a denial, the
        // message is shown only when the permission can no longer be asked for; otherwise nothing
        // happens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadThumbnails();
        } else if (permissions.isPermissionBlocked(Permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.showPermissionDenied(Permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public void selectFile() {
        // The picker closes with no result first, and the navigator opens the file browser from
        // the dismiss listener once the picker is gone.
        view.finishWithResult(null, navigator::openFileBrowser);
    }

    public void takePhoto() {
        view.finishWithResult(null, navigator::takePhoto);
    }

    public void selectFileFromCloud() {
        // The login is read inside the lambda, when the picker has closed, not at the time of the
        // tap.
        view.finishWithResult(null, () -> navigator.openCloud(info.getLogin()));
    }

    public void selectImage() {
        view.finishWithResult(null, navigator::openGallery);
    }

    public void selectFromOtherApp() {
        view.finishWithResult(null, navigator::openOtherApp);
    }

    public void sendMoney() {
        view.finishWithResult(null, () -> navigator.openMoneyTransfer(info.getLogin()));
    }

    /**
     * What the picker was opened for.
     */
    public interface StateInfoProvider {
        boolean hasMoneyAttaches();

        String getLogin();

        String getMailType();

        boolean isScheduledMessage();
    }

    /**
     * Asks the user for a permission, and tells whether it can still be asked for.
     */
    public interface PermissionRequester {
        void requestPermission(Permission permission);

        boolean isPermissionBlocked(Permission permission);

        void showPermissionDenied(Permission permission);
    }

    /**
     * The thumbnail strip: an image was chosen (brought into view) or tapped (redrawn).
     */
    public interface ThumbnailCallbacks {
        void onItemSelected(int position);

        void onItemClicked(int position);
    }
}
