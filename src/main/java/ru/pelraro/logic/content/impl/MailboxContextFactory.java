package ru.pelraro.logic.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessRequest;
import ru.pelraro.logic.content.ContentDataManager;

/**
 * The context a mailbox's commands run in: whose mailbox it is.
 */
public class MailboxContextFactory implements ContentDataManager {
    private final MailboxProfile profile;

    public MailboxContextFactory(MailboxProfile profile) {
        this.profile = profile;
    }

    public static MailboxContextFactory from(Account account, Context context) {
        return new MailboxContextFactory(new MailboxProfile(account.name));
    }

    @Override
    public MailboxProfile getProfile() {
        return profile;
    }

    /**
     * Restoring by code needs an account and the configuration's link to the restore page; push
     * filters, user data, the personal-data choice, the newsletters and the mailbox's cloud need a
     * mailbox signed in as such, not by SMS.
     */
    @Override
    public boolean isAccessible(AccessRequest request, Context context) {
        if (request == AccessRequest.PUSH_FILTERS || request == AccessRequest.USER_DATA
                || request == AccessRequest.PERSONAL_DATA || request == AccessRequest.NEWSLETTERS
                || request == AccessRequest.SAVE_TO_CLOUD) {
            return profile != null && profile.getType() == Authenticator.Type.DEFAULT;
        }
        if (request == AccessRequest.MONEY_TRANSFER) {
            return profile != null && ConfigProvider.from(context).getConfiguration().isFeatureEnabled(request.name(), false);
        }
        return profile != null && !TextUtils.isEmpty(ConfigProvider.from(context).getConfiguration().getRestoreByCodeLink());
    }
}
