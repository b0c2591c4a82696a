package ru.pelraro.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.imageloader.cache.DiskCache;
import ru.pelraro.imageloader.downloader.ImageDownloader;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.util.bitmapfun.upgrade.BitmapDecoder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads an account's avatar into views: from the disk cache, else downloaded from the mail server
 * and cached, decoded near the avatar size. The loader of no account shows the default avatar,
 * and so does a failed load.
 */
@LogConfig(logLevel = Level.D, logTag = "ImageLoader")
public class ImageLoader implements Avatar, ConfigurableImageLoader {
    private static final Log log = Log.getLog(ImageLoader.class);

    @Nullable
    private final String account;
    private final int defaultResId;
    private final int size;
    private final AvatarLoaderKey avatarKey;
    private final ImageDownloader downloader;
    private final BitmapDecoder decoder;
    private final String executorName;
    private final Set<Future<?>> work = Collections.synchronizedSet(new HashSet<Future<?>>());
    private volatile CodeExecutor executor;
    private DiskCache diskCache;
    private Bitmap placeholderBitmap;
    private Bitmap defaultBitmap;

    public ImageLoader(Context context, @Nullable String account, @DrawableRes int defaultResId, int size,
                       AvatarLoaderKey avatarKey, ImageDownloader downloader, BitmapDecoder decoder) {
        this(context, account, defaultResId, size, avatarKey, downloader, decoder, "image_loader");
    }

    ImageLoader(Context context, @Nullable String account, @DrawableRes int defaultResId, int size,
                AvatarLoaderKey avatarKey, ImageDownloader downloader, BitmapDecoder decoder, String executorName) {
        this.account = account;
        this.defaultResId = defaultResId;
        this.size = size;
        this.avatarKey = avatarKey;
        this.downloader = downloader;
        this.decoder = decoder;
        this.executorName = executorName;
        executor = ArbiterProvider.getArbiter(context).getExecutor(executorName);
    }

    public void setDiskCache(DiskCache diskCache, Context context) {
        this.diskCache = diskCache;
        diskCache.init(context);
    }

    @Override
    public void setPlaceholderBitmap(Bitmap placeholderBitmap) {
        this.placeholderBitmap = placeholderBitmap;
    }

    public void setDefaultBitmap(Bitmap defaultBitmap) {
        this.defaultBitmap = defaultBitmap;
    }

    /**
     * Takes the arbiter's executor again and reopens the disk cache, whose directory may be gone.
     */
    public void reinit(Context context, ArbiterProvider arbiter) {
        executor = arbiter.getExecutor(executorName);
        diskCache.init(context);
    }

    @Override
    public Future<?> loadAvatar(ImageView imageView, @Nullable String name, Context context) {
        imageView.setContentDescription(name);
        imageView.setImageBitmap(placeholderBitmap);
        Load load = new Load(imageView, new Handler(context.getMainLooper()));
        work.add(load.future);
        executor.execute(load.future);
        return load.future;
    }

    /**
     * Decodes an image file of the phone near the size on the loader's executor and hands it to the
     * target on the main thread; a file that can't be read leaves the target as it is.
     */
    public void loadFromFile(final String path, final ImageViewTarget target, final int width, final int height, Context context) {
        final Handler mainThread = new Handler(context.getMainLooper());
        executor.execute(() -> {
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                mainThread.post(() -> target.onBitmapLoaded(scaled));
            }
        });
    }

    /**
     * One view's load; its result goes to the view on the main thread.
     */
    private class Load implements Runnable {
        private final ImageView imageView;
        private final Handler mainThread;
        private final FutureTask<Void> future = new FutureTask<>(this, null);

        Load(ImageView imageView, Handler mainThread) {
            this.imageView = imageView;
            this.mainThread = mainThread;
        }

        @Override
        public void run() {
            Bitmap bitmap = account == null ? null : load(avatarKey.getUrl(account));
            mainThread.post(() -> {
                // A load that cancelAllWork dropped shows nothing.
                if (work.remove(future)) {
                    show(imageView, bitmap);
                }
            });
        }
    }

    @Nullable
    private Bitmap load(String url) {
        try {
            Uri cached = diskCache.get(url);
            if (cached == null) {
                cached = diskCache.put(url, downloader.download(url));
            }
            return decoder.decode(cached, size);
        } catch (IOException e) {
            log.w("Avatar not loaded from " + url + ": " + e);
            return null;
        }
    }

    private void show(ImageView imageView, @Nullable Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (defaultBitmap != null) {
            imageView.setImageBitmap(defaultBitmap);
        } else {
            imageView.setImageResource(defaultResId);
        }
    }

    public void clearCache() {
        diskCache.clear();
    }

    public long getCacheSize() {
        return diskCache.getSize();
    }

    /**
     * Cancels the loads under way; their views keep what they show.
     */
    public void cancelAllWork() {
        synchronized (work) {
            for (Future<?> future : work) {
                future.cancel(true);
            }
            work.clear();
        }
    }
}
