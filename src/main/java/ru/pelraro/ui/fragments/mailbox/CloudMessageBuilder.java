/*
 * Carries a message, an optional action's text and click listener, and a duration, each set
 * through chained setters that return this same builder; CloudDialogLauncher reads them back
 * through the getters to build its snackbar.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.view.View;

/**
 * A message about the mail cloud for the user.
 */
public class CloudMessageBuilder {
    private String message;
    private String actionText;
    private View.OnClickListener actionListener;
    /**
     * Milliseconds on screen; 0 is the snackbar's long duration.
     */
    private int duration;

    public CloudMessageBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The text and listener are always set together; a null text leaves the snackbar without an
     * action.
     */
    public CloudMessageBuilder setAction(String text, View.OnClickListener listener) {
        actionText = text;
        actionListener = listener;
        return this;
    }

    public String getActionText() {
        return actionText;
    }

    public View.OnClickListener getActionListener() {
        return actionListener;
    }

    /**
     * Leaving this unset keeps the field's default 0.
     */
    public CloudMessageBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public int getDuration() {
        return duration;
    }
}
