package ru.pelraro.imageloader;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import ru.pelraro.imageloader.downloader.ImageDownloader;
import ru.pelraro.util.CacheDirectories;
import ru.pelraro.util.bitmapfun.upgrade.BitmapDecoder;

/**
 * The loader shared by all accounts, for contacts' images; it runs on the executor its config
 * names, apart from the accounts' loaders.
 */
public class ContactImageLoader extends ImageLoader {

    public ContactImageLoader(Context context, @Nullable String account, @DrawableRes int defaultResId, int size,
                              AvatarLoaderKey avatarKey, ImageDownloader downloader,
                              CacheDirectories.SharedLoaderConfig config, BitmapDecoder decoder) {
        super(context, account, defaultResId, size, avatarKey, downloader, decoder, config.getExecutorName());
    }
}
