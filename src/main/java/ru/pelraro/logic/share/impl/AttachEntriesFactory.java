/*
 * Turns picker results into attachment entries. fromPaths makes File objects from the non-null
 * paths and passes them to fromFiles, which keeps only regular files as local-file entries;
 * fromPaths then drops the entries equal to ones already attached. fromCloud builds cloud entries
 * from three parallel intent extras, read by the same index.
 */
package ru.pelraro.logic.share.impl;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.MailAttacheEntryCloud;
import ru.pelraro.logic.content.MailAttacheEntryLocalFile;

/**
 * Makes attachment entries from what the pickers return: file paths, files, cloud files.
 */
public final class AttachEntriesFactory {
    private AttachEntriesFactory() {
    }

    public static List<MailAttacheEntry> fromPaths(List<String> paths) {
        // An empty attached list removes nothing, so this gives an entry for every path that names
        // an existing file.
        return fromPaths(paths, new ArrayList<MailAttacheEntry>());
    }

    /**
     * The entries of the paths that exist, leaving out those already attached.
     */
    public static List<MailAttacheEntry> fromPaths(List<String> paths, List<MailAttacheEntry> attached) {
        List<File> files = new ArrayList<>();
        // A null list or a null path is skipped, so the result is empty rather than an exception.
        if (paths != null) {
            for (String path : paths) {
                if (path != null) {
                    files.add(new File(path));
                }
            }
        }
        List<MailAttacheEntry> entries = fromFiles(files);
        // removeAll drops entries that equals() matches. For example, paths [a, b] with a already
        // attached yield only b.
        entries.removeAll(attached);
        return entries;
    }

    public static List<MailAttacheEntry> fromFiles(Collection<File> files) {
        List<MailAttacheEntry> entries = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                // isFile is false for directories and missing paths, so those give no entry.
                if (file.isFile()) {
                    entries.add(new MailAttacheEntryLocalFile(file));
                }
            }
        }
        return entries;
    }

    /**
     * The cloud picker returns parallel lists of names, sizes and links.
     */
    public static List<MailAttacheEntry> fromCloud(Context context, Intent data) {
        List<MailAttacheEntry> entries = new ArrayList<>();
        ArrayList<String> names = data.getStringArrayListExtra("cloud_file_names");
        ArrayList<String> links = data.getStringArrayListExtra("cloud_file_links");
        long[] sizes = data.getLongArrayExtra("cloud_file_sizes");
        // If any of the three extras is absent, the result is empty. The loop runs over names and
        // reads the size and link at the same position.
        if (names != null && links != null && sizes != null) {
            for (int i = 0; i < names.size(); i++) {
                entries.add(new MailAttacheEntryCloud(names.get(i), sizes[i], links.get(i)));
            }
        }
        return entries;
    }
}
