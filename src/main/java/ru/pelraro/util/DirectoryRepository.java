package ru.pelraro.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The folders the app keeps files in.
 */
public class DirectoryRepository {
    private final Context context;

    private DirectoryRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DirectoryRepository from(Context context) {
        return new DirectoryRepository(context);
    }

    /**
     * Where attachments are saved when the user picks no folder: the phone's Downloads.
     */
    public File getDefaultSaveDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Where a message's attachments are downloaded to be shown: the app's cache.
     */
    public File getAttachesDir(String account, String mailId) {
        return new File(new File(new File(context.getCacheDir(), "attaches"), account), mailId);
    }
}
