package ru.pelraro.utils;

import android.content.Context;
import android.text.format.Formatter;

/**
 * A size in bytes as people read it ("1.5 MB").
 */
public final class FileSizeFormatter {
    private FileSizeFormatter() {
    }

    public static String format(Context context, long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }
}
