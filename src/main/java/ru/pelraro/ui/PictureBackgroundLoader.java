/*
 * Fills an ImageView with the picture background, scaled to the screen. load first asks the
 * application-wide BackgroundImageCache for a cached picture and sets it at once. Otherwise it
 * starts a cache load whose callback scales the result, fades it in from the background color and
 * unregisters itself. The view is held weakly, so a view that has been collected is skipped.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import park.exchange.client.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.data.cache.BackgroundImageCache;
import ru.pelraro.ui.fragments.view.BackgroundDrawableFactory;

public class PictureBackgroundLoader {
    private final WeakReference<ImageView> viewRef;
    private final BackgroundImageCache pictureCache;
    private final Context context;
    /**
     * A color resource id, resolved with ContextCompat only when the animated transition is built.
     */
    private final int backgroundColor;

    private PictureBackgroundLoader(Context context, ImageView imageView, int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.viewRef = new WeakReference<>(imageView);
        // create always passes the application context, which this cast requires to be a
        // MailApplication.
        this.pictureCache  = ((MailApplication) context).getBackgroundImageCache();
        this.context = context;
    }

    public static PictureBackgroundLoader create(Context context, ImageView imageView, int backgroundColor){
        return new PictureBackgroundLoader(context.getApplicationContext(), imageView, backgroundColor);
    }

    public void load(){
        // Without a cache the view is left unchanged.
        if(pictureCache != null) {
            boolean hasCachedImage = tryLoadCachedBackground();
            if(!hasCachedImage) {
                pictureCache.load(R.drawable.picture_background, new PictureLoadCallback());
            }
        }
    }

    private boolean tryLoadCachedBackground() {
        BitmapDrawable cachedBackground = pictureCache.getCached(R.drawable.picture_background);
        if(cachedBackground != null) {
            // A cached picture is applied without animation, since it is available immediately.
            applyBackground(scaleToScreen(cachedBackground.getBitmap()), false);
            return true;
        } else {
            return false;
        }
    }

    private void applyBackground(BitmapDrawable drawable, boolean animate) {
        ImageView view = viewRef.get();
        if(view != null) {
            if(animate) {
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(ContextCompat.getColor(context, backgroundColor)), drawable});
                view.setImageDrawable(transition);
                transition.startTransition(500);
            } else {
                view.setImageDrawable(drawable);
            }
        }
    }

    private BitmapDrawable scaleToScreen(Bitmap pictureBitmap) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Both cached and freshly loaded pictures are adapted to the current display size in
        // pixels, height first, then width.
        return BackgroundDrawableFactory.from(context, pictureBitmap).create(dm.heightPixels, dm.widthPixels);
    }

    private class PictureLoadCallback implements BackgroundImageCache.ImageCacheCallback {

        @Override
        public void onPictureLoaded(BitmapDrawable originalBitmapDrawable) {
            BitmapDrawable processedBitmapDrawable = scaleToScreen(originalBitmapDrawable.getBitmap());
            applyBackground(processedBitmapDrawable, true);
            // The callback removes itself for this drawable once it has applied the picture.
            pictureCache.removeCallback(R.drawable.picture_background, this);
        }
    }
}
