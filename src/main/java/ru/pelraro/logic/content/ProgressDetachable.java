package ru.pelraro.logic.content;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import ru.pelraro.mailbox.cmd.MailboxCommandHost;

/**
 * Carries a command's progress to its target, which may go away and come back (a recreated
 * screen): the progress reaches the target attached at the time, on the main thread.
 */
public abstract class ProgressDetachable<T, P> implements Serializable {
    private static final long serialVersionUID = -1183746629519087343L;

    private transient WeakReference<T> target;

    public ProgressDetachable(T target) {
        onAttach(target);
    }

    public void onAttach(T target) {
        this.target = new WeakReference<>(target);
    }

    public void onDetach() {
        target = null;
    }

    protected T getProgressTarget() {
        return target == null ? null : target.get();
    }

    /**
     * From the command's thread.
     */
    public void updateProgress(final P progress) {
        MailboxCommandHost.mainThread().execute(() -> {
            if (getProgressTarget() != null) {
                onProgressUpdate(progress);
            }
        });
    }

    protected abstract void onProgressUpdate(P progress);
}
