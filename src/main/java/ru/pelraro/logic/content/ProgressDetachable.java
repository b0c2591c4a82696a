package ru.pelraro.logic.content;

import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import ru.pelraro.mailbox.cmd.MailboxCommandHost;

/**
 * Carries a running command's progress to a fragment on the main thread, while the fragment is
 * attached; the command keeps it across the fragment's detach and re-attach.
 */
public abstract class ProgressDetachable<T extends Fragment, P> implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient WeakReference<T> target;

    protected ProgressDetachable(T target) {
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
     * Called by the work, on any thread.
     */
    public void updateProgress(final P progress) {
        MailboxCommandHost.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                T fragment = getProgressTarget();
                if (fragment != null && fragment.isAdded()) {
                    onProgressUpdate(progress);
                }
            }
        });
    }

    protected abstract void onProgressUpdate(P progress);
}
