/*
 * Keeps one child visible by hiding all the others. switchTo records the chosen index in current
 * and plays that child's animator, if there is one and animations are enabled.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

/**
 * Shows one of its children at a time; a child may have an animator that plays when it is
 * switched to.
 */
public class AnimatedViewSwitcher extends FrameLayout {
    /**
     * Keyed by child index; a child without an entry switches with no animation.
     */
    private final SparseArray<Animator> animators = new SparseArray<>();
    private int current;
    private boolean animationsEnabled = true;

    public AnimatedViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Shows the child at current, the first child on a fresh view.
        show(current);
    }

    public void setAnimator(int child, Animator animator) {
        animators.put(child, animator);
    }

    public void setAnimationsEnabled(boolean enabled) {
        animationsEnabled = enabled;
    }

    public int getCurrentChild() {
        return current;
    }

    public void switchTo(int child) {
        current = child;
        show(child);
        Animator animator = animators.get(child);
        if (animationsEnabled && animator != null) {
            animator.start();
        }
    }

    /**
     * Switches between the first two children.
     */
    public void switchChild() {
        // Any index other than 0, for example 2, leads back to 0.
        switchTo(current == 0 ? 1 : 0);
    }

    public void toggle() {
        switchChild();
    }

    private void show(int child) {
        for (int i = 0; i < getChildCount(); i++) {
            // An index outside the children, for example -1, hides them all.
            getChildAt(i).setVisibility(i == child ? VISIBLE : GONE);
        }
    }
}
