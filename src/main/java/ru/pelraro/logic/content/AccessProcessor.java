package ru.pelraro.logic.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves one kind of access problem on its host. The accesses the problem stopped wait here
 * until it is resolved (they run again) or given up (they are dropped). The host is not
 * serialized: the processor's owner sets it while the host is there.
 */
public abstract class AccessProcessor<H> implements Serializable {
    private static final long serialVersionUID = 6431893174290361824L;

    private final List<AccessCallBack> callbacks = new ArrayList<>();
    /**
     * A retry asked for while the state was not good enough; it runs when the host resumes.
     */
    private boolean retryPending;
    private transient H host;

    public void setHost(H host) {
        this.host = host;
    }

    public H getHost() {
        return host;
    }

    protected void addAccessCallback(AccessCallBack cb) {
        if (!callbacks.contains(cb)) {
            callbacks.add(cb);
        }
    }

    protected List<AccessCallBack> getAccessCallbacks() {
        return callbacks;
    }

    protected boolean hasPendingActions() {
        return retryPending;
    }

    /**
     * Runs the waiting accesses again, or, when the state is not good enough for that, once the
     * host resumes.
     */
    protected void retryAccess() {
        retryPending = !isStateGoodEnoughForProblemResolve();
        if (!retryPending) {
            List<AccessCallBack> waiting = new ArrayList<>(callbacks);
            callbacks.clear();
            for (AccessCallBack cb : waiting) {
                cb.retry();
            }
        }
    }

    /**
     * Drops the waiting accesses; true when there were any.
     */
    protected boolean cancelAccess() {
        boolean hadCallbacks = !callbacks.isEmpty();
        callbacks.clear();
        retryPending = false;
        return hadCallbacks;
    }

    protected boolean isStateGoodEnoughForProblemResolve() {
        return host != null;
    }

    public void onHostResumed() {
        if (retryPending) {
            retryAccess();
        }
    }
}
