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

    /**
     * The profile of the signed-in account with this login; null when there is none.
     */
    MailboxProfile getMailboxProfile(String login);

    /**
     * Whether the license agreement was put to the user (accepted or not).
     */
    void setLicenseAgreementShown(boolean shown);

    /**
     * The version of the license agreement the user accepted.
     */
    void setLicenseAgreement(String agreement);

    void setNewslettersEnabled(boolean enabled);

    /**
     * Where a result goes: handle hands the callback of the one waiting for it, if it still is,
     * to the invoker.
     */
    interface Callback<T> {
        void handle(CallbackInvoker<T> invoker);
    }

    interface CallbackInvoker<T> {
        void invoke(T callback);
    }
}
