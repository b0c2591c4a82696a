package ru.pelraro.ui;

import ru.pelraro.uikit.actionbar.ActionBarAnimator;

/**
 * A screen whose action bar shows and hides as its content asks.
 */
public interface ActionBarAnimatorOwner {
    ActionBarAnimator getActionBarAnimator();

    ActionBarAnimator.VisibilityListener getActionBarVisibilityListener();
}
