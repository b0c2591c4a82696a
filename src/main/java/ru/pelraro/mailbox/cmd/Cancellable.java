package ru.pelraro.mailbox.cmd;

/**
 * Work the user may give up.
 */
public interface Cancellable {
    void cancel();
}
