package ru.pelraro.utils.recipients;

import android.text.TextUtils;

/**
 * One recipient as typed: an address and the name shown for it, if any. Its text form,
 * "Name <address>" or the bare address, is what EmailTokenizer reads back.
 */
public class EmailToken {
    private final String name;
    private final String email;

    public EmailToken(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return TextUtils.isEmpty(name) || name.equals(email) ? email : "\"" + name + "\" <" + email + ">";
    }
}
