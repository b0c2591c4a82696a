package ru.pelraro.uikit.actionbar;

import android.view.View;

/**
 * Makes the animator of a bar that lies over the container's top.
 */
public class ActionBarAnimatorFactory {

    public static ActionBarAnimator create(View container, View bar, boolean animationEnabled) {
        return new ActionBarAnimator(bar, animationEnabled);
    }
}
