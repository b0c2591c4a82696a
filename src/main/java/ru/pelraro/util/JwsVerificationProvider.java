package ru.pelraro.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the device attestation (a signed JWS from the sign-in service), which is not rebuilt
 * here: a request keeps a plain token naming the app until a registration takes it.
 */
public class JwsVerificationProvider {
    private static final String KEY = "verification";

    private final SharedPreferences preferences;

    private JwsVerificationProvider(Context context) {
        preferences = context.getSharedPreferences("jws_verification", Context.MODE_PRIVATE);
    }

    public static JwsVerificationProvider from(Context context) {
        return new JwsVerificationProvider(context.getApplicationContext());
    }

    public void requestVerification(Context context) {
        preferences.edit().putString(KEY, context.getPackageName() + ":" + UUID.randomUUID()).apply();
    }

    /**
     * The kept token, or null when none was requested since the last use.
     */
    public String getVerification() {
        return preferences.getString(KEY, null);
    }

    public void clear() {
        preferences.edit().remove(KEY).apply();
    }
}
