package ru.pelraro.ui.fragments.settings;

import android.support.v4.app.Fragment;

/**
 * Starts one photo source for the fragment; the source answers the fragment's onActivityResult.
 */
interface GetPhotoAction {
    void getPhoto(Fragment fragment, FileAttachmentCallback callback);
}
