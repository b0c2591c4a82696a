package ru.pelraro.util;

import android.os.Build;

/**
 * How capable the phone is, as the year its Android release came out: phones ship with the
 * release of their year.
 */
public class DeviceYearClass {
    private DeviceYearClass() {
    }

    public static int get() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk <= Build.VERSION_CODES.JELLY_BEAN) {
            return 2012;
        } else if (sdk <= Build.VERSION_CODES.KITKAT) {
            return 2013;
        } else if (sdk <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return 2014;
        }
        return 2015 + (sdk - Build.VERSION_CODES.M);
    }
}
