package ru.pelraro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's agreements and where they stand; the application registers it in the Locator.
 */
public class LocatorService {
    private final SharedPreferences preferences;

    public LocatorService(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Records when the user accepted the agreement.
     */
    public void onAgreementAccepted() {
        preferences.edit().putLong("agreement_date", System.currentTimeMillis()).apply();
    }
}
