package ru.pelraro.logic.promo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The promo state of the drawer's account header.
 */
public class AccountDataProvider {
    private final Context context;

    public AccountDataProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Whether the header shows the promo shield: while the "promo_shield_visible" setting is on,
     * off by default.
     */
    public boolean isPromoShieldVisible() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("promo_shield_visible", false);
    }

    /**
     * Whether the drawer's menu button is highlighted: while the promo shield shows and the menu
     * was not opened since.
     */
    public boolean isMenuHighlighted() {
        return isPromoShieldVisible()
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("menu_opened", false);
    }

    public void onMenuOpened() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("menu_opened", true).apply();
    }
}
