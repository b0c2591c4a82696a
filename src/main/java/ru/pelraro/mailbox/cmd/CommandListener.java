package ru.pelraro.mailbox.cmd;

/**
 * Hears that a command finished, on the main thread.
 */
public interface CommandListener {
    void onCommandComplete(BaseCommand<?, ?> command);
}
