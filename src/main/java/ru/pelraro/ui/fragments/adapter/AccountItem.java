/*
 * Wraps one mailbox profile so the drawer's carousel can hold it as an item; the profile is fixed
 * once the item is built.
 */
package ru.pelraro.ui.fragments.adapter;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * An account in the drawer's carousel.
 */
public class AccountItem {
    private final MailboxProfile profile;

    public AccountItem(MailboxProfile profile) {
        this.profile = profile;
    }

    public MailboxProfile getProfile() {
        return profile;
    }
}
