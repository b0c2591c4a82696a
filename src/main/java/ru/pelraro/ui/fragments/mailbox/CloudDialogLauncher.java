package ru.pelraro.ui.fragments.mailbox;

import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.logic.content.SnackbarUpdater;

/**
 * Shows a screen's messages as snackbars at its anchor view.
 */
public class CloudDialogLauncher {
    private final View anchor;

    private CloudDialogLauncher(View anchor) {
        this.anchor = anchor;
    }

    public static CloudDialogLauncher from(View anchor) {
        return new CloudDialogLauncher(anchor);
    }

    public void show(CloudMessageBuilder message) {
        new SnackbarUpdater((ViewGroup) anchor, null, anchor.getContext()).show(message);
    }
}
