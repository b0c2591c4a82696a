package ru.pelraro.config;

import android.widget.TextView;

/**
 * Sets texts from string resources with their styling (bold, links …) kept.
 */
public class TextStyler {

    private TextStyler() {
    }

    public static void setText(TextView view, int textRes) {
        view.setText(view.getContext().getText(textRes));
    }
}
