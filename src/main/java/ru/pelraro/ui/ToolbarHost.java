package ru.pelraro.ui;

/**
 * A screen with its own toolbar.
 */
public interface ToolbarHost {
    /**
     * The toolbar's navigation button was pressed.
     */
    void onToolbarHomeClick();

    int getToolbarHeight();

    void setToolbarTag(String tag);
}
