package ru.pelraro.ui.fragments.mailbox.newmail;

import android.text.TextUtils;

import ru.pelraro.utils.recipients.EmailToken;

/**
 * One recipient shown as a chip in a CompoundLetterView: the address and the name shown for it
 * (the address itself when there is no name).
 */
public class RecipientChip {
    private final String email;
    private final String name;

    public RecipientChip(String email) {
        this(email, null);
    }

    public RecipientChip(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getLabel() {
        return TextUtils.isEmpty(name) ? email : name;
    }

    /**
     * A name equal to the address adds nothing, so the token carries none.
     */
    public EmailToken toToken() {
        return new EmailToken(TextUtils.isEmpty(name) || name.equals(email) ? null : name, email);
    }
}
