package ru.pelraro.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The main screen's toolbar. Compact, its title starts right after the navigation button.
 */
public class CustomTabletLandscapeToolbar extends CustomToolbar {
    private final int insetWithNavigation;

    public CustomTabletLandscapeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        insetWithNavigation = getContentInsetStartWithNavigation();
    }

    public void setCompact(boolean compact) {
        setContentInsetStartWithNavigation(compact ? 0 : insetWithNavigation);
    }
}
