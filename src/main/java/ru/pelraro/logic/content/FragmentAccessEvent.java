package ru.pelraro.logic.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

/**
 * An access event of a fragment, its owner. The owner is held weakly and not serialized; the
 * event's callback reaches it only while it is alive (still added to its activity), and the event
 * runs again only on the owner's activity.
 */
public abstract class FragmentAccessEvent<T extends Fragment, C> implements AccessCallBack, DataManager.Callback<C> {
    private static final long serialVersionUID = -2081645960251946273L;

    private transient WeakReference<T> owner;
    private transient Context appContext;
    private boolean complete;

    protected FragmentAccessEvent(T owner) {
        this.owner = new WeakReference<>(owner);
        Context context = owner.getContext();
        appContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * The owner while it is alive; null once it is gone or after deserialization.
     */
    @Nullable
    protected T getOwner() {
        T fragment = owner == null ? null : owner.get();
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    /**
     * Unchecked: it is also called where the owner is taken to be alive, outside access.
     */
    @NonNull
    protected T getOwnerOrThrow() {
        T fragment = getOwner();
        if (fragment == null) {
            throw new IllegalStateException("the owner of " + getClass().getName() + " is gone");
        }
        return fragment;
    }

    @NonNull
    protected Context getAppContextOrThrow() throws AccessibilityException {
        if (appContext == null) {
            throw new AccessibilityException("no application context");
        }
        return appContext;
    }

    @NonNull
    protected CommonDataManager getDataManagerOrThrow() throws AccessibilityException {
        return CommonDataManager.from(getAppContextOrThrow());
    }

    @Override
    public abstract void access(AccessHandler handler) throws AccessibilityException;

    /**
     * The callback that carries the result to the live owner.
     */
    @NonNull
    protected abstract C getCallHandler(@NonNull T owner);

    @Override
    public void handle(DataManager.CallbackInvoker<C> invoker) {
        T fragment = getOwner();
        if (fragment != null) {
            invoker.invoke(getCallHandler(fragment));
        }
    }

    /**
     * The event did its work: it is not run again.
     */
    protected void onEventComplete() {
        complete = true;
    }

    @Override
    public void retry() {
        T fragment = getOwner();
        if (fragment != null && !complete) {
            ((BaseMailActivity) fragment.getActivity()).performAccessEvent(this);
        }
    }
}
