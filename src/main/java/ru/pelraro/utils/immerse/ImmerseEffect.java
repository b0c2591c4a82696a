package ru.pelraro.utils.immerse;

import android.view.View;

/**
 * The full-screen view of a screen: its controls hide and come back.
 */
public class ImmerseEffect {
    private final View[] controls;

    public ImmerseEffect(View... controls) {
        this.controls = controls;
    }

    /**
     * An effect with no controls of its own.
     */
    public static ImmerseEffect createDefault() {
        return new ImmerseEffect();
    }

    public void showControls(boolean show) {
        for (View control : controls) {
            control.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
