package ru.pelraro.data.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;

/**
 * The background pictures, decoded once off the main thread and kept. The callbacks registered
 * for a picture hear of each load of it until they are removed.
 */
public class BackgroundImageCache {
    private final Context context;
    private final SparseArray<BitmapDrawable> pictures = new SparseArray<>();
    private final SparseArray<List<ImageCacheCallback>> callbacks = new SparseArray<>();

    public BackgroundImageCache(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The picture when it is loaded; null otherwise.
     */
    public BitmapDrawable getCached(int resId) {
        return pictures.get(resId);
    }

    /**
     * Decodes the picture off the main thread; on the main thread it is kept and the picture's
     * callbacks hear of it.
     */
    public void load(final int resId, ImageCacheCallback callback) {
        List<ImageCacheCallback> list = callbacks.get(resId);
        if (list == null) {
            list = new ArrayList<>();
            callbacks.put(resId, list);
        }
        list.add(callback);
        ArbiterProvider.getArbiter(context).getExecutor("IMAGES").execute(() -> {
            final BitmapDrawable picture = new BitmapDrawable(context.getResources(), decode(resId));
            MailboxCommandHost.mainThread().execute(() -> {
                pictures.put(resId, picture);
                for (ImageCacheCallback waiting : new ArrayList<>(callbacks.get(resId))) {
                    waiting.onPictureLoaded(picture);
                }
            });
        });
    }

    public void removeCallback(int resId, ImageCacheCallback callback) {
        List<ImageCacheCallback> list = callbacks.get(resId);
        if (list != null) {
            list.remove(callback);
        }
    }

    private Bitmap decode(int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public interface ImageCacheCallback {
        void onPictureLoaded(BitmapDrawable picture);
    }
}
