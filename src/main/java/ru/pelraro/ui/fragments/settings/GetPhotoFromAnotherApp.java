package ru.pelraro.ui.fragments.settings;

import android.content.Intent;
import android.support.v4.app.Fragment;

import park.exchange.client.app.R;
import ru.pelraro.ui.RequestCode;

/**
 * Lets the user pick an image in another app; the result comes as FILE_FROM_ANOTHER_APP.
 */
class GetPhotoFromAnotherApp implements GetPhotoAction {

    @Override
    public void getPhoto(Fragment fragment, FileAttachmentCallback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(Intent.createChooser(intent, fragment.getString(R.string.mapp_choose_photo)),
                RequestCode.FILE_FROM_ANOTHER_APP.id());
    }
}
