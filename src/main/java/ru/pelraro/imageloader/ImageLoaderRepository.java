package ru.pelraro.imageloader;

import android.support.annotation.NonNull;

/**
 * The app's image loaders: one per account, a default one with no account and a shared one for
 * contacts. The application registers it in the Locator.
 */
public interface ImageLoaderRepository {
    Avatar getAvatar(@NonNull String account);

    /**
     * Forgets the account's loader; the next request builds a fresh one.
     */
    Avatar removeAvatar(String account);

    ContactImageLoader getSharedLoader();

    ImageRequest createImageRequest(String email);

    ImageLoader getDefaultLoader();

    void clearCaches();

    /**
     * Brings every account's loader, and the default one, back to work after the accounts changed.
     */
    void reinitLoaders();

    long getCacheSize();

    void cancelAllWork();
}
