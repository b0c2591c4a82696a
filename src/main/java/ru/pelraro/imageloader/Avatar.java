package ru.pelraro.imageloader;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import java.util.concurrent.Future;

/**
 * An account's avatar, shown in a view.
 */
public interface Avatar {
    /**
     * Shows the avatar in the view once it is loaded; name, the owner's name, describes it.
     * The future completes when the result has been posted to the main thread.
     */
    Future<?> loadAvatar(ImageView imageView, @Nullable String name, Context context);
}
