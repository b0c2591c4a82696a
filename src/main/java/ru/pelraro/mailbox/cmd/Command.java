package ru.pelraro.mailbox.cmd;

/**
 * A command whose end a CommandListener hears of; the listener reads its outcome from it.
 */
public interface Command {
}
