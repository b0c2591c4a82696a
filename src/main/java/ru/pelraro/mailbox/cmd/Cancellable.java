package ru.pelraro.mailbox.cmd;

/**
 * Work that can be stopped.
 */
public interface Cancellable {
    void cancel();
}
