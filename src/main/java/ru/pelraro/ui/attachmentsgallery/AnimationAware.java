package ru.pelraro.ui.attachmentsgallery;

/**
 * A page that animates its opening; the listener hears when it starts and ends.
 */
public interface AnimationAware {
    void setAnimationCallback(Listener callback);

    interface Listener {
        void onOpenAnimationStarted();

        void onOpenAnimationFinished();
    }
}
