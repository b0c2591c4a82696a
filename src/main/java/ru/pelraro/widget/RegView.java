package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A form field with its label: the first child is the label.
 */
public class RegView extends LinearLayout {

    public RegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLabel(String label) {
        ((TextView) getChildAt(0)).setText(label);
    }
}
