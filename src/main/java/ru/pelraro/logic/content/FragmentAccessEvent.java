package ru.pelraro.logic.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.ui.BaseMailActivity;

/**
 * An access event of a fragment, its owner. The owner is held weakly and not serialized; the
 * event's callback reaches it only while it is alive (still added to its activity), and the event
 * runs again only on the owner's activity.
 */
public abstract class FragmentAccessEvent<T extends Fragment, C> implements AccessCallBack, DataManager.Callback<C>,
        Cancellable {
    private static final long serialVersionUID = -2081645960251946273L;

    private transient WeakReference<T> owner;
    private transient Context appContext;
    private boolean logicallyComplete;
    private boolean cancelled;

    protected FragmentAccessEvent(T owner) {
        this.owner = new WeakReference<>(owner);
        Context context = owner.getContext();
        appContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * The owner while it is alive; null once it is gone or after deserialization.
     */
    /**
     * The owner came back, recreated: the event answers it from now on.
     */
    public void onAttach(T owner) {
        this.owner = new WeakReference<>(owner);
    }

    /**
     * The owner went away; the event's answer waits for the next one.
     */
    public void onDetach() {
        owner = null;
    }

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

    @Nullable
    protected Context getAppContext() {
        return appContext;
    }

    /**
     * The event did its work: it is not run again.
     */
    protected void onEventComplete() {
        logicallyComplete = true;
    }

    /**
     * The user gave the event up: its result reaches no one and it does not run again.
     */
    @Override
    public void cancel() {
        cancelled = true;
        logicallyComplete = true;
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

    /**
     * The access answered: onAccessed, then, while the owner is alive, onAccess and its callback.
     */
    @Override
    public void handle(DataManager.CallbackInvoker<C> invoker) {
        onAccessed();
        T fragment = getOwner();
        if (fragment != null && !cancelled) {
            onAccess(fragment);
            invoker.invoke(getCallHandler(fragment));
            onAccess(fragment);
        }
    }

    public void onAccessed() {
    }

    protected void onAccess(@NonNull T owner) {
    }

    /**
     * The user gave up what the access waited for (a folder's password); true when the event
     * handled it.
     */
    public boolean onCancelled() {
        return false;
    }

    /**
     * The access can't be had: the folder's password was refused.
     */
    public void onAccessDenied() {
    }

    /**
     * The folder the access works on is locked by a password: the owner's activity asks for it,
     * and the access runs again once the server took it.
     */
    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
        T fragment = getOwner();
        if (fragment != null) {
            ((BaseMailActivity) fragment.getActivity()).getFolderAccessProcessor().onFolderAccessDenied(callBack, folder);
        }
    }

    /**
     * The access needs permissions the user has not granted; an event that can ask for them does.
     */
    public void onPermissionsRequired(List<Permission> permissions) {
    }

    @Override
    public void retry() {
        T fragment = getOwner();
        if (fragment != null && !logicallyComplete) {
            ((BaseMailActivity) fragment.getActivity()).performAccessEvent(this);
        }
    }
}
