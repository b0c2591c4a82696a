package ru.pelraro.logic.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.data.cache.Caches;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.DataManager;

/**
 * The application's DataManager.
 */
public class CommonDataManager implements DataManager {
    private final Context context;
    private final Caches caches;

    public CommonDataManager(Context context) {
        this.context = context.getApplicationContext();
        caches = new Caches(this.context);
    }

    public static CommonDataManager from(Context context) {
        return (CommonDataManager) MailApplication.from(context).getDataManager();
    }

    @Override
    public List<MailboxProfile> getMailboxProfiles() {
        List<MailboxProfile> profiles = new ArrayList<>();
        AccountManagerWrapper accountManager = MailApplication.from(context).getAccountManagerWrapper();
        for (Account account : accountManager.getAccountsByType("park.exchange.client.app")) {
            profiles.add(new MailboxProfile(account.name, accountManager.getUserData(account, "type")));
        }
        return profiles;
    }

    @Override
    public MailboxProfile getMailboxProfile(String login) {
        for (MailboxProfile profile : getMailboxProfiles()) {
            if (profile.getLogin().equals(login)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * The login of the active account, the first profile while none is chosen; null with no account.
     */
    @Nullable
    public String getActiveLogin() {
        List<MailboxProfile> profiles = getMailboxProfiles();
        return profiles.isEmpty() ? null : profiles.get(0).getLogin();
    }

    @Override
    public void setLicenseAgreementShown(boolean shown) {
        getPreferences().edit().putBoolean("license_agreement_shown", shown).apply();
    }

    public boolean isLicenseAgreementShown() {
        return getPreferences().getBoolean("license_agreement_shown", false);
    }

    @Override
    public void setLicenseAgreement(String agreement) {
        getPreferences().edit().putString("license_agreement", agreement).apply();
    }

    @Override
    public void setNewslettersEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("newsletters_enabled", enabled).apply();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Caches getCaches() {
        return caches;
    }
}
