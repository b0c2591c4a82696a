package ru.pelraro.ui.fragments.settings;

import android.content.Intent;
import android.support.v4.app.Fragment;

import ru.pelraro.ui.GalleryActivity;
import ru.pelraro.ui.RequestCode;

/**
 * Opens the app's gallery of the phone's images; the result comes as FILE_FROM_GALLERY_BROWSER.
 */
class GetPhotoFromGallery implements GetPhotoAction {

    @Override
    public void getPhoto(Fragment fragment, FileAttachmentCallback callback) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), GalleryActivity.class),
                RequestCode.FILE_FROM_GALLERY_BROWSER.id());
    }
}
