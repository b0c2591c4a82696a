package ru.pelraro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import ru.pelraro.ui.fragments.view.drawer.DrawerLayout;

/**
 * The main screen's drawer.
 */
public class ExpandedDrawerLayout extends DrawerLayout {

    public ExpandedDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The drawer's width in pixels: the screen's width less the toolbar's height (56dp), at most
     * 320dp.
     */
    public static int getDrawerWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) Math.min(metrics.widthPixels - 56 * metrics.density, 320 * metrics.density);
    }
}
