package ru.pelraro.ui.fragments.mailbox;

/**
 * A screen that shows messages about the mail cloud itself, as a snackbar.
 */
public interface CloudActivity {
    /**
     * Shows the message; true when it was shown.
     */
    boolean showMessage(CloudMessageBuilder builder);
}
