package ru.pelraro.imageloader.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import ru.pelraro.imageloader.database.DiskCacheContentProvider;

/**
 * Downloaded images as files in one directory, indexed by URL in the image_parameters table; a
 * row's URI opens its file. The files may take at most the given share of the disk: the oldest go
 * first.
 */
public class DiskCache {
    private final File dir;
    private final float maxShare;
    private final String prefix;
    private final String inDir;
    private ContentResolver resolver;

    public DiskCache(File dir, float maxShare) {
        this.dir = dir;
        this.maxShare = maxShare;
        prefix = dir.getPath() + File.separator;
        // Rows of this cache: those whose file path starts with the directory's.
        inDir = "substr(_data, 1, " + prefix.length() + ") = ?";
    }

    public void init(Context context) {
        resolver = context.getContentResolver();
        dir.mkdirs();
    }

    /**
     * The row of the URL's image, or null when none is cached. A row whose file is gone is dropped.
     */
    @Nullable
    public Uri get(String url) {
        try (Cursor cursor = resolver.query(DiskCacheContentProvider.contentUri, new String[]{"_id", "_data"},
                "url = ? AND " + inDir, new String[]{url, prefix}, null)) {
            while (cursor.moveToNext()) {
                Uri row = ContentUris.withAppendedId(DiskCacheContentProvider.contentUri, cursor.getLong(0));
                if (new File(cursor.getString(1)).exists()) {
                    return row;
                }
                resolver.delete(row, null, null);
            }
        }
        return null;
    }

    public Uri put(String url, byte[] image) throws IOException {
        File file = File.createTempFile("image", ".bin", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("_data", file.getPath());
        Uri row = resolver.insert(DiskCacheContentProvider.contentUri, values);
        trim((long) (dir.getTotalSpace() * maxShare));
        return row;
    }

    private void trim(long maxSize) {
        File[] files = dir.listFiles();
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long size = getSize();
        for (int i = 0; size > maxSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    public long getSize() {
        long size = 0;
        for (File file : dir.listFiles()) {
            size += file.length();
        }
        return size;
    }

    public void clear() {
        resolver.delete(DiskCacheContentProvider.contentUri, inDir, new String[]{prefix});
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }
}
