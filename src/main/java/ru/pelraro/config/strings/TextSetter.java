package ru.pelraro.config.strings;

import android.widget.TextView;

/**
 * Sets a text of the app's resources on a view.
 */
public final class TextSetter {
    private TextSetter() {
    }

    public static void setText(TextView view, int textRes) {
        view.setText(textRes);
    }
}
