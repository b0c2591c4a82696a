package ru.pelraro.ui;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * The screen with the drawer.
 */
public interface DrawerHost {
    void closeDrawer();

    /**
     * Makes the account the active one and shows its Inbox.
     */
    void switchAccount(MailboxProfile account);
}
