package ru.pelraro.logic.content;

import android.content.Context;

/**
 * Stand-in for the advertising placements, an ad service that is not rebuilt: every banner is in
 * the one default placement.
 */
public class PlacementProvider {
    private static final PlacementProvider INSTANCE = new PlacementProvider();

    public static PlacementProvider from(Context context) {
        return INSTANCE;
    }

    public String getPlacementId(Context context) {
        return "default";
    }
}
