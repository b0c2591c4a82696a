package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * The data of one mailbox.
 */
public interface ContentDataManager {
    MailboxProfile getProfile();
}
