package ru.pelraro.data.cmd.server;

import android.content.Context;

/**
 * What the RB configuration is asked for: the slot it serves.
 */
public class RbParams {
    final String slot;

    RbParams(String slot) {
        this.slot = slot;
    }

    /**
     * The params the app asks with.
     */
    public static class Default {
        public static RbParams fromSlot(Context context, String slot) {
            return new RbParams(slot);
        }
    }
}
