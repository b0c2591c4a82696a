/*
 * Base for path variables that need an Android context; subclasses get the context and, through
 * getAccount, an Account for the currently active login, or null when no login is active.
 */
package ru.pelraro.logic.markdown.flavor;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.logic.content.impl.CommonDataManager;

public abstract class ConfigVariable extends PathVariable {

    private final Context context;

    public ConfigVariable(String variableName, Context context) {
        super(variableName);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Nullable
    protected Account getAccount() {
        String login = CommonDataManager.from(getContext()).getActiveLogin();
        return login == null ? null : new Account(login, "park.exchange.client.app");
    }
}
