package ru.pelraro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pelraro.config.ConfigProvider;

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

    private long getAgreementChangeDate() {
        return ConfigProvider.from(context).getConfiguration().getPrivacyAgreementDate();
    }
}
