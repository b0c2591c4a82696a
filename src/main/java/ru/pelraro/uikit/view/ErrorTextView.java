/*
 * Turns the label's text red while in error state, and back to the color it had when it was
 * inflated.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label that turns red while it tells of an error.
 */
public class ErrorTextView extends TextView {
    private int normalColor;
    private boolean errorState;

    public ErrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once here, after the XML attributes apply, so a text color set later is not the one
        // that leaving error state restores.
        normalColor = getCurrentTextColor();
    }

    public void setErrorState(boolean error) {
        errorState = error;
        setTextColor(error ? Color.RED : normalColor);
    }

    public boolean isErrorState() {
        return errorState;
    }
}
