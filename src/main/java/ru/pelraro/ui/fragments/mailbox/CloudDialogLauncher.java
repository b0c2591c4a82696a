/*
 * Wraps one anchor view, taken directly or from a fragment's view or its activity, and turns a
 * CloudMessageBuilder's message, duration and optional action into a snackbar shown at that
 * anchor.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.support.annotation.IdRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Shows a cloud message as a snackbar at an anchor view.
 */
public class CloudDialogLauncher {
    private final View anchor;

    private CloudDialogLauncher(View anchor) {
        this.anchor = anchor;
    }

    public static CloudDialogLauncher from(View anchor) {
        return new CloudDialogLauncher(anchor);
    }

    public static CloudDialogLauncher from(Fragment fragment) {
        // Fragment.getView() is null before the fragment's view exists, so this is for fragments
        // whose view is already created.
        return from(fragment.getView());
    }

    /**
     * At the view of the fragment's activity with that id.
     */
    public static CloudDialogLauncher from(Fragment fragment, @IdRes int anchorId) {
        // Looks the id up in the whole activity, not only the fragment's view.
        return from(fragment.getActivity().findViewById(anchorId));
    }

    public void show(CloudMessageBuilder builder) {
        // An unset duration of 0 becomes LENGTH_LONG; any other value is passed to Snackbar
        // unchanged.
        Snackbar snackbar = Snackbar.make(anchor, builder.getMessage(),
                builder.getDuration() == 0 ? Snackbar.LENGTH_LONG : builder.getDuration());
        // Only a non-null action text adds the action, with whatever listener was set alongside
        // it.
        if (builder.getActionText() != null) {
            snackbar.setAction(builder.getActionText(), builder.getActionListener());
        }
        snackbar.show();
    }
}
