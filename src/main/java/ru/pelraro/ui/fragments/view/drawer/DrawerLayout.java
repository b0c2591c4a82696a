/*
 * Subclasses the support library drawer layout, adding only the constructor used when inflating
 * from XML.
 */
package ru.pelraro.ui.fragments.view.drawer;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's drawer layout.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
