/*
 * Shows a downloaded image attachment decoded from its file and hides or shows the inherited views
 * for each state. It supports the open animation using the image's own drawable and frame. A long
 * press opens an image actions dialog targeted at this page, and perform shows a given dialog
 * targeted here with the save-attachment request code.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import park.exchange.client.app.R;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.BaseDialogFragment;
import ru.pelraro.ui.dialogs.ImageActionsDialog;

/**
 * A page for a picture: once downloaded it is shown whole; a long press offers what can be done
 * with it (ImageActionsDialog).
 */
public class ImageFragment extends FileAttachFragment {
    private File file;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the last loaded file from the saved state, if one was stored under this
            // key.
            file = (File) savedInstanceState.getSerializable("new_success_download_for_file_custom");
        }
    }

    @Override
    protected void onFileLoaded(File file) {
        // Stored before the parent handles the load, because showFile decodes this field.
        this.file = file;
        super.onFileLoaded(file);
    }

    private ImageView image;

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        image = (ImageView) view.findViewById(R.id.attach_image);
    }

    private ImageView getImage() {
        return image;
    }

    @Override
    protected void showLoading() {
        super.showLoading();
        // The image stays hidden until the file is shown.
        setViewsVisibility(false, getImage());
    }

    @Override
    protected void showError() {
        super.showError();
        setViewsVisibility(false, getImage());
    }

    @Override
    protected void showFile() {
        // Decodes the whole file at full size. BitmapFactory returns null when it cannot decode
        // the file, which leaves the view empty.
        image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ImageActionsDialog dialog = new ImageActionsDialog();
                // With the UNKNOWN request code, the dialog's answer arrives through
                // onActivityResult carrying that code.
                dialog.setTarget(ImageFragment.this, RequestCode.UNKNOWN);
                dialog.show(getFragmentManager(), "image_actions");
                return true;
            }
        });
        setViewsVisible(true, image);
        setViewsVisible(false, getUnknownContainer(), getErrorContainer(), getPermissionDeniedContainer());
    }

    /**
     * Shows the dialog for this page; its answer comes to the page as a save's chosen folder.
     */
    public void perform(BaseDialogFragment dialog) {
        dialog.setTarget(this, RequestCode.SAVE_ATTACHMENT);
        dialog.show(getFragmentManager(), "save");
    }

    @Override
    protected boolean supportsAnimation() {
        return true;
    }

    @Override
    protected Rect computeEndBounds() {
        // The image view's frame in its parent's coordinates, which is all zeros before layout.
        return new Rect(image.getLeft(), image.getTop(), image.getRight(), image.getBottom());
    }

    @Override
    protected void setImageBounds(Rect bounds) {
        // Sets bounds on the drawable that getPlaceholder returns, which is the image's own
        // drawable when it has one.
        getPlaceholder().setBounds(bounds);
        getAnimatingView().invalidate();
    }

    @Override
    protected Drawable getPlaceholder() {
        Drawable drawable = getImage().getDrawable();
        return drawable != null ? drawable : super.getPlaceholder();
    }
}
