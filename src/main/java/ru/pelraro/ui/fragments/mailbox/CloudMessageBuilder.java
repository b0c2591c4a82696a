package ru.pelraro.ui.fragments.mailbox;

/**
 * A message about the mail cloud for the user.
 */
public class CloudMessageBuilder {
    private String message;

    public CloudMessageBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }
}
