package ru.pelraro.ui.fragments.settings;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;

import ru.pelraro.ui.RequestCode;

/**
 * The camera writes the photo to a new file of the app, whose path the callback keeps; the result
 * comes as TAKE_PHOTO.
 */
class GetPhotoFromCamera implements GetPhotoAction {
    private final boolean frontCamera;

    GetPhotoFromCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    @Override
    public void getPhoto(Fragment fragment, FileAttachmentCallback callback) {
        File dir = new File(fragment.getContext().getCacheDir(), "photos");
        dir.mkdirs();
        File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        callback.setPhotoFilePath(file.getAbsolutePath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(fragment.getContext(),
                        "park.exchange.client.app.files", file))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (frontCamera) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        fragment.startActivityForResult(intent, RequestCode.TAKE_PHOTO.id());
    }
}
