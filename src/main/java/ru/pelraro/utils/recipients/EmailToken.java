package ru.pelraro.utils.recipients;

import android.text.TextUtils;

/**
 * One recipient of an address line: the address and an optional display name. toString gives the
 * form EmailTokenizer reads back ("Name" <address>, or the bare address).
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
        return TextUtils.isEmpty(name) ? email : "\"" + name.replace("\"", "") + "\" <" + email + ">";
    }
}
