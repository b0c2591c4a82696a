package ru.pelraro.logic.content;

import android.content.Context;

import java.lang.ref.WeakReference;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Makes an account the active one once its authorization holds; an account that must sign in
 * again goes through the sign-in first, and the event runs again after it. The screen is held
 * weakly and not serialized.
 */
public class SetAccountEvent<T extends BaseMailActivity> implements AccessCallBack {
    private static final long serialVersionUID = 1946321548792256410L;

    private final String login;
    private transient WeakReference<T> owner;
    private transient Context appContext;

    public SetAccountEvent(T owner, MailboxProfile profile) {
        this.owner = new WeakReference<>(owner);
        appContext = owner.getApplicationContext();
        login = profile.getLogin();
    }

    @Override
    public void access(AccessHandler handler) throws AccessibilityException {
        handler.checkAuthorization(new MailboxContextFactory(getDataManager().getMailboxProfile(login)));
        activate();
    }

    /**
     * The user chose to sign in with the account: it becomes the active one.
     */
    public void onSignInButtonClick() {
        activate();
    }

    private void activate() {
        getDataManager().setActiveProfile(getDataManager().getMailboxProfile(login));
    }

    protected DataManager getDataManager() {
        return CommonDataManager.from(appContext);
    }

    @Override
    public void retry() {
        T activity = owner == null ? null : owner.get();
        if (activity != null && !activity.isFinishing()) {
            activity.performAccessEvent(this);
        }
    }
}
