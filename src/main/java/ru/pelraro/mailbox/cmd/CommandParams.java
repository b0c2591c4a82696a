package ru.pelraro.mailbox.cmd;

/**
 * Picks the executor a command runs on, by name ("IPC", "NETWORK", "DATABASE" …).
 */
public interface CommandParams {
    /**
     * An executor shared by the commands of that name, running several at once.
     */
    CodeExecutor getExecutor(String name);

    /**
     * An executor that runs the commands of that name one at a time, in order.
     */
    CodeExecutor getSingleCommandExecutor(String name);
}
