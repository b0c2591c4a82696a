package ru.pelraro.logic.content;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.MailboxCommandHost;

/**
 * Takes a command's progress on any thread and hands it, on the main thread, to its target while
 * one is attached; progress that comes while the target is away (recreated) is dropped.
 */
public abstract class ProgressDetachable<T, P> implements Serializable {
    private static final long serialVersionUID = -7337146396458290318L;

    private transient volatile T target;

    protected ProgressDetachable(T target) {
        this.target = target;
    }

    public void onAttach(T target) {
        this.target = target;
    }

    public void onDetach() {
        target = null;
    }

    protected T getProgressTarget() {
        return target;
    }

    public void updateProgress(final P progress) {
        MailboxCommandHost.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    onProgressUpdate(progress);
                }
            }
        });
    }

    protected abstract void onProgressUpdate(P progress);
}
