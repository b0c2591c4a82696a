package ru.pelraro.data.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.arbiter.ArbiterProvider;

/**
 * The app's background pictures, by drawable resource: loaded off the main thread once, then kept.
 * Each load tells the callbacks registered for its picture, on the main thread, until they are
 * removed.
 */
public class BackgroundImageCache {
    private final Context context;
    private final Map<Integer, BitmapDrawable> pictures = new HashMap<>();
    private final Map<Integer, List<ImageCacheCallback>> callbacks = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public BackgroundImageCache(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized BitmapDrawable getCached(int resId) {
        return pictures.get(resId);
    }

    public synchronized void load(final int resId, ImageCacheCallback callback) {
        List<ImageCacheCallback> waiting = callbacks.get(resId);
        if (waiting == null) {
            waiting = new ArrayList<>();
            callbacks.put(resId, waiting);
        }
        waiting.add(callback);
        ArbiterProvider.getArbiter(context).getSingleCommandExecutor("BACKGROUND_IMAGE").execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable picture = decode(resId);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(resId, picture);
                    }
                });
            }
        });
    }

    public synchronized void removeCallback(int resId, ImageCacheCallback callback) {
        List<ImageCacheCallback> waiting = callbacks.get(resId);
        if (waiting != null) {
            waiting.remove(callback);
        }
    }

    private BitmapDrawable decode(int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private void deliver(int resId, BitmapDrawable picture) {
        List<ImageCacheCallback> waiting;
        synchronized (this) {
            pictures.put(resId, picture);
            waiting = callbacks.containsKey(resId) ? new ArrayList<>(callbacks.get(resId)) : new ArrayList<ImageCacheCallback>();
        }
        for (ImageCacheCallback callback : waiting) {
            callback.onPictureLoaded(picture);
        }
    }

    public interface ImageCacheCallback {
        void onPictureLoaded(BitmapDrawable originalBitmapDrawable);
    }
}
