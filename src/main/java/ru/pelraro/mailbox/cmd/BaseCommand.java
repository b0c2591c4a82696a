package ru.pelraro.mailbox.cmd;

import ru.pelraro.arbiter.ArbiterProvider;

/**
 * A unit of work with params P and a result R. execute runs it on the executor it selects and
 * hands back an ObservableCommand; a CommandGroup runs its commands in its own thread.
 */
public abstract class BaseCommand<P, R> implements Command {
    private final P params;
    private R result;

    protected BaseCommand(P params) {
        this.params = params;
    }

    protected abstract R onExecute(CommandParams selector);

    protected abstract CodeExecutor selectCodeExecutor(CommandParams selector);

    public P getParams() {
        return params;
    }

    public R getResult() {
        return result;
    }

    protected void setResult(R result) {
        this.result = result;
    }

    /**
     * Runs the command in the calling thread and keeps its result.
     */
    R executeHere(CommandParams selector) {
        setResult(onExecute(selector));
        return getResult();
    }

    public ObservableCommand<R> execute(final ArbiterProvider arbiter) {
        ObservableCommand<R> observable = new ObservableCommand<>(() -> executeHere(arbiter));
        selectCodeExecutor(arbiter).execute(observable);
        return observable;
    }
}
