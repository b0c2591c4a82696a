package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

import android.content.Intent;

import java.util.List;

/**
 * The file picker's screen as its presenter drives it, thumbnails included.
 */
public interface FilePickerView extends FilePickerPresenter.ThumbnailCallbacks {
    void setThumbnailsExpanded(boolean expanded);

    void showThumbnails(List<ThumbnailViewModel> thumbnails);

    /**
     * Shows how many files are chosen and their size, in place of the actions' header.
     */
    void updateSelectionInfo(SelectionInfo selectionInfo);

    /**
     * Hides the selection info again (nothing is chosen).
     */
    void hideSelectionInfo();

    /**
     * Closes the picker; the intent, when there is one, is the result its target gets. The listener
     * hears once the picker is gone.
     */
    void finishWithResult(Intent intent, OnDismissListener onDismissEvent);

    /**
     * Hears that the picker closed.
     */
    interface OnDismissListener {
        void onDismissed();
    }
}
