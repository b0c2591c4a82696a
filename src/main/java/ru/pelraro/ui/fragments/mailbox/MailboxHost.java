package ru.pelraro.ui.fragments.mailbox;

/**
 * The screen that leads the account's phone change from step to step.
 */
public interface MailboxHost {
    /**
     * The current phone is confirmed; loginId lets the change go on.
     */
    void onOldPhoneConfirmed(String loginId);

    void onNewPhoneCodeSent(String checkToken, String regToken, int length, int waitSeconds, String phone);

    void onNewPhoneConfirmed(String phone);

    /**
     * Too many wrong codes: the change can't go on.
     */
    void onAttemptsExceeded();
}
