/*
 * When the background picture finishes loading, unregisters itself from the application's
 * background image cache and sets the root view's background to the header background that
 * FoldersFragment builds.
 */
package ru.pelraro.ui.fragments.view;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import park.exchange.client.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.data.cache.BackgroundImageCache;
import ru.pelraro.ui.fragments.mailbox.FoldersFragment;

/**
 * Puts the loaded background picture behind the drawer's account header, once.
 */
public class BackgroundLoadCallback implements BackgroundImageCache.ImageCacheCallback {
    private final View root;

    public BackgroundLoadCallback(View root) {
        this.root = root;
    }

    @Override
    public void onPictureLoaded(BitmapDrawable picture) {
        // Removing itself first keeps this callback from staying registered for the same picture.
        MailApplication.from(root.getContext()).getBackgroundImageCache()
                .removeCallback(R.drawable.picture_background, this);
        root.setBackgroundDrawable(FoldersFragment.loadHeaderBackground(root));
    }
}
