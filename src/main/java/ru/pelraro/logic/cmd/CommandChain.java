package ru.pelraro.logic.cmd;

import android.content.Context;

import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * Runs a mailbox's commands in order, stopping at the first that fails; the chain's result is the
 * status of the last command of the given result class that ran.
 */
public class CommandChain extends CommandGroup {
    private final Class<?> resultCommand;
    private boolean failed;

    public CommandChain(Context context, MailboxContextFactory mailboxContext, Class<?> resultCommand) {
        this.resultCommand = resultCommand;
    }

    @Override
    protected <R> R onExecuteCommand(BaseCommand<?, R> command, CommandParams selector) {
        if (failed) {
            return null;
        }
        R result = super.onExecuteCommand(command, selector);
        failed = !ServerCommand.statusOK(result);
        if (resultCommand.isInstance(command)) {
            setResult(result);
        }
        return result;
    }
}
