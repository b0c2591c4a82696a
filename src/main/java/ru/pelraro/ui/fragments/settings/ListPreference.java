package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The settings screens' list preference; the screen sets its summary to the chosen entry.
 */
public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
