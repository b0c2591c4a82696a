package ru.pelraro.mailbox.cmd;

/**
 * An observer that only hears that the command ended, failed or not; the command keeps its result.
 * A cancelled command tells it nothing.
 */
public abstract class SimpleObserver<T> implements ObservableCommand.ResultCallback<T> {

    public abstract void onComplete();

    @Override
    public void onDone(T result) {
        onComplete();
    }

    @Override
    public void onError(Exception e) {
        onComplete();
    }
}
