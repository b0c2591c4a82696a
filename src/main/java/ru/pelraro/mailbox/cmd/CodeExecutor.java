package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Executor;

/**
 * Where a command's code runs.
 */
public interface CodeExecutor extends Executor {
}
