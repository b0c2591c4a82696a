package ru.pelraro.ui.fragments.mailbox;

/**
 * A screen that shows the mail cloud's messages itself.
 */
public interface CloudActivity {
    /**
     * True when the message was shown.
     */
    boolean showMessage(CloudMessageBuilder builder);
}
