package ru.pelraro.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Sets whether a screen's window is secure: a secure window can't be captured in screenshots or
 * shown on insecure displays.
 */
public class SecureWindowHelper {

    public static void setSecure(Activity activity, boolean secure) {
        if (secure) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
