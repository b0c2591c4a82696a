package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A running command: its observers hear of the result, the cancellation or the failure on the
 * executor each one names.
 */
public class ObservableCommand<R> extends FutureTask<R> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean posted;

    public ObservableCommand(Callable<R> work) {
        super(work);
    }

    public void observe(final Executor host, final ResultCallback<? super R> callback) {
        Runnable delivery = () -> host.execute(() -> deliver(callback));
        synchronized (pending) {
            if (!isDone()) {
                pending.add(delivery);
                return;
            }
        }
        delivery.run();
    }

    @Override
    protected void done() {
        synchronized (pending) {
            for (Runnable delivery : pending) {
                delivery.run();
            }
            pending.clear();
            posted = true;
            pending.notifyAll();
        }
    }

    /**
     * Returns once the result is posted to the observers that were waiting for it.
     */
    @Override
    public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        R result = super.get(timeout, unit);
        synchronized (pending) {
            while (!posted) {
                pending.wait();
            }
        }
        return result;
    }

    private void deliver(ResultCallback<? super R> callback) {
        if (isCancelled()) {
            callback.onCancelled();
            return;
        }
        try {
            callback.onDone(get());
        } catch (ExecutionException e) {
            callback.onError(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
        } catch (InterruptedException e) {
            callback.onError(e);
        }
    }

    /**
     * An observer that needs only the result leaves out the cancellation and the failure.
     */
    public interface ResultCallback<R> {
        void onDone(R result);

        default void onCancelled() {
        }

        default void onError(Exception e) {
        }
    }
}
