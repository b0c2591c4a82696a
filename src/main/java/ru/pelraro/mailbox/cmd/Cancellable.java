package ru.pelraro.mailbox.cmd;

/**
 * Work under way that the user may stop.
 */
public interface Cancellable {
    void cancel();
}
