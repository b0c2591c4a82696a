package ru.pelraro.mailbox.cmd;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs its commands one after another in its own thread; a command may queue more while the group
 * runs. The group's result is what it sets.
 */
public class CommandGroup extends BaseCommand<Void, Object> {
    private final Queue<BaseCommand<?, ?>> commands = new ArrayDeque<>();

    public CommandGroup() {
        super(null);
    }

    public void addCommand(BaseCommand<?, ?> command) {
        synchronized (commands) {
            commands.add(command);
        }
    }

    @Override
    protected Object onExecute(CommandParams selector) {
        BaseCommand<?, ?> next;
        while ((next = poll()) != null) {
            onExecuteCommand(next, selector);
        }
        onExecutionComplete();
        return getResult();
    }

    private BaseCommand<?, ?> poll() {
        synchronized (commands) {
            return commands.poll();
        }
    }

    protected <R> R onExecuteCommand(BaseCommand<?, R> command, CommandParams selector) {
        return command.executeHere(selector);
    }

    protected void onExecutionComplete() {
    }

    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams selector) {
        return selector.getExecutor("GROUP");
    }
}
