package ru.pelraro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import ru.pelraro.config.ConfigProvider;
import ru.pelraro.utils.Locator;

/**
 * The user's agreements and where they stand; the application registers it in the Locator.
 */
public class LocatorService {
    private final Context context;
    private final SharedPreferences preferences;

    public LocatorService(Context context) {
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * The application's one instance.
     */
    public static LocatorService from(Context context) {
        return Locator.from(context).locate(LocatorService.class);
    }

    /**
     * Records when the user accepted the agreement.
     */
    public void onAgreementAccepted() {
        preferences.edit().putLong("agreement_date", System.currentTimeMillis()).apply();
    }

    /**
     * Whether the app has a privacy agreement: the configuration tells when it last changed.
     */
    public boolean isAgreementEnabled() {
        return getAgreementChangeDate() > 0;
    }

    /**
     * Whether the agreement changed after the user last accepted it.
     */
    public boolean isAgreementChanged() {
        return preferences.getLong("agreement_date", 0) < getAgreementChangeDate();
    }

    /**
     * When the user accepted the agreement; null while the user has not.
     */
    public Date getAgreementDate() {
        long date = preferences.getLong("agreement_date", 0);
        return date == 0 ? null : new Date(date);
    }

    private long getAgreementChangeDate() {
        return ConfigProvider.from(context).getConfiguration().getPrivacyAgreementDate();
    }
}
