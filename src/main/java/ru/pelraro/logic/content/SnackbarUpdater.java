package ru.pelraro.logic.content;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;

/**
 * Shows messages as snackbars at the bottom of a screen's coordinator layout.
 */
public class SnackbarUpdater {

    private final ViewGroup container;

    public SnackbarUpdater(ViewGroup container, LayoutInflater inflater, Context context) {
        this.container = container;
    }

    /**
     * The message, with its action when it has one, for its duration.
     */
    public void show(CloudMessageBuilder builder) {
        Snackbar snackbar = Snackbar.make(container, builder.getMessage(), builder.getDuration());
        if (builder.getActionText() != null) {
            snackbar.setAction(builder.getActionText(), builder.getActionListener());
        }
        snackbar.show();
    }
}
