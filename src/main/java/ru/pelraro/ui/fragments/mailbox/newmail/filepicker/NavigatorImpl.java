/*
 * Maps each picker action to an activity started from the mail fragment, so each result comes back
 * to that fragment under the action's request code. The gallery and the generic chooser share one
 * request code. The cloud and money screens get the login as an extra. The camera goes through
 * GetPhotoFromCamera instead of start.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.provider.MediaStore;

import park.exchange.client.app.R;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;
import ru.pelraro.ui.fragments.settings.FileAttachmentCallback;
import ru.pelraro.ui.fragments.settings.GetPhotoFromCamera;
import ru.pelraro.ui.fragments.settings.AccountAvatarAndNameFragment;

/**
 * Opens the picker's screens for the mail's fragment, which gets their results: the app's file
 * browser, the system's image picker, the camera, the cloud app and the payment service.
 */
public class NavigatorImpl implements FilePickerNavigator {
    /**
     * Fragment that starts every screen and receives each result.
     */
    private final BaseMailFragment target;

    public NavigatorImpl(BaseMailFragment target, FilePickerFragment picker) {
        this.target = target;
    }

    @Override
    public void openFileBrowser() {
        start(new Intent(target.getContext(), MailFileBrowserActivity.class), RequestCode.GET_ATTACH_FROM_FILE_BROWSER);
    }

    @Override
    public void openGallery() {
        start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RequestCode.GET_ATTACH_FROM_ANOTHER_APP);
    }

    @Override
    public void takePhoto() {
        // Whether a front camera exists is passed to the camera helper. The target must implement
        // FileAttachmentCallback, or the cast throws ClassCastException.
        new GetPhotoFromCamera(AccountAvatarAndNameFragment.isFrontCameraAvailable(target.getContext()))
                .getPhoto(target, (FileAttachmentCallback) target);
    }

    @Override
    public void openOtherApp() {
        // Any MIME type, limited to openable content, offered through the system chooser with no
        // title.
        start(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE), null), RequestCode.GET_ATTACH_FROM_ANOTHER_APP);
    }

    @Override
    public void openCloud(String login) {
        // Aimed explicitly at the package named in resources, with the action and the login extra.
        start(new Intent("ru.pelraro.cloud.action.PICK_FILES").setPackage(target.getString(R.string.cloud_package_name))
                .putExtra("login", login), RequestCode.GET_ATTACH_FROM_CLOUD);
    }

    @Override
    public void openMoneyTransfer(String login) {
        start(new Intent("ru.pelraro.money.action.TRANSFER").putExtra("login", login), RequestCode.ATTACH_MONEY);
    }

    /**
     * Passes the request code's int id, which the fragment's onActivityResult receives back.
     */
    private void start(Intent intent, RequestCode requestCode) {
        target.startActivityForResult(intent, requestCode.id());
    }
}
