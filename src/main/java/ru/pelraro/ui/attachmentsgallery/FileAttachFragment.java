/*
 * Lays out a page for an attachment that is not an image, toggling which views of attach_page show
 * for the loading, error and loaded states. It opts out of the open animation. Its bounds and
 * placeholder hooks give the inherited animation code a full-layout rectangle and a light-grey
 * drawable.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import park.exchange.client.app.R;

/**
 * A page for a file that is not a picture: its icon, name and size, the download's progress,
 * then the button that opens it in another app.
 */
public class FileAttachFragment extends AttachFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.attach_page;
    }

    @Override
    int getMenuRes() {
        return R.menu.attachments_gallery_page;
    }

    @Override
    protected void showLoading() {
        // Resets progress and message so a new download does not start from the previous
        // download's values.
        getProgressBar().setProgress(0);
        getProgressMessage().setText("");
        setViewsVisible(true, getUnknownContainer(), getProgressBar(), getProgressMessage(), getCancelButton());
        // Hides every other state's views, including the open button, so only the progress views
        // show.
        setViewsVisible(false, getErrorContainer(), getRetryButton(), getOpenButton(), getUnsupportedMessage(),
                getPermissionDeniedContainer());
    }

    @Override
    protected void showError() {
        setViewsVisible(true, getUnknownContainer(), getErrorContainer(), getRetryButton());
        setViewsVisible(false, getProgressBar(), getProgressMessage(), getCancelButton(), getOpenButton(),
                getUnsupportedMessage(), getPermissionDeniedContainer());
    }

    @Override
    protected void showFile() {
        setViewsVisible(true, getUnknownContainer());
        setViewsVisible(false, getProgressBar(), getProgressMessage(), getCancelButton(), getRetryButton(),
                getErrorContainer(), getPermissionDeniedContainer());
        refreshLoading();
    }

    @Override
    protected boolean supportsAnimation() {
        return false;
    }

    @Override
    protected Rect computeEndBounds() {
        // The end rectangle is the whole animating layout, starting at its top-left corner.
        return new Rect(0, 0, getAnimatingLayout().getWidth(), getAnimatingLayout().getHeight());
    }

    @Override
    protected void setImageBounds(Rect bounds) {
        // The bounds are ignored; the view is only redrawn.
        getAnimatingView().invalidate();
    }

    @Override
    protected Drawable getPlaceholder() {
        return new ColorDrawable(Color.LTGRAY);
    }

    @Override
    protected int getDefaultBackground() {
        return Color.BLACK;
    }
}
