package ru.pelraro.utils;

import android.content.Context;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

/**
 * File sizes, names and types as the screens show and use them.
 */
public class FileSizeFormatter {
    private FileSizeFormatter() {
    }

    /**
     * E.g. 512 B, 1.5 KB, 2.0 MB.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes / 1024.0;
        String[] units = {"KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * In the phone's own short notation.
     */
    public static String formatSize(Context context, long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }

    /**
     * The file's type by its extension; the generic form ("image/*") when asked; defaultType when
     * the extension is unknown.
     */
    public static String getMimeType(File file, boolean generic, String defaultType) {
        String name = file.getName();
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        if (type == null) {
            return defaultType;
        }
        return generic ? type.substring(0, type.indexOf('/')) + "/*" : type;
    }

    /**
     * The name with the characters that file systems refuse replaced by "_".
     */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }
}
