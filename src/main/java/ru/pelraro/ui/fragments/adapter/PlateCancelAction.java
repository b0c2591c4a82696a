package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user turned a plate's offer down: the time is kept under the plate's id.
 */
public class PlateCancelAction {
    private final Context context;
    private final String plateId;

    public PlateCancelAction(Context context, String plateId) {
        this.context = context;
        this.plateId = plateId;
    }

    public void perform() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("plate_cancelled_" + plateId, System.currentTimeMillis()).apply();
    }
}
