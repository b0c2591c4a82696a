package ru.pelraro.logic.content;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;

/**
 * Shows a screen's messages in snackbars at the bottom of its coordinator layout.
 */
public class SnackbarUpdater {
    private final ViewGroup coordinatorLayout;

    public SnackbarUpdater(ViewGroup coordinatorLayout, LayoutInflater inflater, Context context) {
        this.coordinatorLayout = coordinatorLayout;
    }

    public void show(CloudMessageBuilder builder) {
        Snackbar.make(coordinatorLayout, builder.getMessage(), Snackbar.LENGTH_LONG).show();
    }
}
