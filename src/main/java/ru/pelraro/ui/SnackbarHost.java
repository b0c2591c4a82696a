package ru.pelraro.ui;

import android.view.View;

import ru.pelraro.logic.content.SnackbarUpdater;

/**
 * A screen that shows messages in snackbars over its content.
 */
public interface SnackbarHost {
    SnackbarUpdater getSnackbarUpdater();

    /**
     * The view the user is looking at now.
     */
    View getContentView();
}
