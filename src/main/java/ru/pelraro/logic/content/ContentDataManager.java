package ru.pelraro.logic.content;

import android.content.Context;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * The data of one mailbox.
 */
public interface ContentDataManager {
    MailboxProfile getProfile();

    /**
     * Whether the mailbox may do what the request names.
     */
    boolean isAccessible(AccessRequest request, Context context);
}
