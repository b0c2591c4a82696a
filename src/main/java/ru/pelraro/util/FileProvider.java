package ru.pelraro.util;

import android.content.Context;

import java.io.File;

/**
 * Names the app's local files: they live in its files directory.
 */
public class FileProvider {
    private final Context context;

    private FileProvider(Context context) {
        this.context = context;
    }

    public static FileProvider from(Context context) {
        return new FileProvider(context);
    }

    public File getFilePath(String name) {
        return new File(context.getFilesDir(), name);
    }
}
