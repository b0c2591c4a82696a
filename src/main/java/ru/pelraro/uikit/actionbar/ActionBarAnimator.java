package ru.pelraro.uikit.actionbar;

import android.view.View;

/**
 * Shows and hides a screen's action bar by sliding it up out of sight.
 */
public class ActionBarAnimator {
    private final View bar;
    private final boolean animationEnabled;

    ActionBarAnimator(View bar, boolean animationEnabled) {
        this.bar = bar;
        this.animationEnabled = animationEnabled;
    }

    /**
     * Slides the bar in or out; at once when animate is false or the animations are off.
     */
    public void setVisible(boolean visible, boolean animate) {
        float translation = visible ? 0 : -bar.getHeight();
        bar.animate().cancel();
        if (animate && animationEnabled) {
            bar.animate().translationY(translation);
        } else {
            bar.setTranslationY(translation);
        }
    }

    /**
     * Shows the bar at once.
     */
    public void reset() {
        setVisible(true, false);
    }

    /**
     * Hears that the bar was shown or hidden.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean isShown);
    }

    /**
     * Base of the screens' visibility listeners.
     */
    public abstract static class BaseVisibilityListener implements VisibilityListener {
    }
}
