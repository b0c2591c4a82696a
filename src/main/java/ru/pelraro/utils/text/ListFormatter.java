package ru.pelraro.utils.text;

import android.text.TextUtils;

import java.util.List;

/**
 * Lists names in a message: "a@x.ru, b@y.ru".
 */
public class ListFormatter {

    public static String join(List<String> items) {
        return TextUtils.join(", ", items);
    }
}
