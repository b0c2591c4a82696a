package ru.pelraro.mailbox.cmd;

/**
 * Hears, on the main thread, that a command ended.
 */
public interface CommandListener {
    void onCommandComplete(Command command);
}
