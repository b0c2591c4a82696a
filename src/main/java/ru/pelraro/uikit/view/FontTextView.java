/*
 * Text view whose clickable style sets clickability and switches underlining on or off together.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's text view; a clickable one is underlined.
 */
public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickableStyle(boolean clickable) {
        setClickable(clickable);
        // OR sets the underline bit and AND with its complement clears it, so the other paint
        // flags stay as they were.
        setPaintFlags(clickable ? getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }
}
