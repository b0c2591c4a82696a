package ru.pelraro.logic.content;

import java.util.List;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * The app's access to its mailboxes and their content.
 */
public interface DataManager {
    /**
     * One profile per signed-in account of this app's type.
     */
    List<MailboxProfile> getMailboxProfiles();
}
