/*
 * Sums the files' byte sizes and formats the entry count and that total through a plural string
 * resource.
 */
package ru.pelraro.logic.content;

import android.content.Context;

import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.utils.FileSizeFormatter;

/**
 * The attachment list's label: how many entries, and the files' total size.
 */
public final class AttachmentsCountFormatter {
    private AttachmentsCountFormatter() {
    }

    public static String format(Context context, int count, List<MailAttacheEntry> files) {
        long size = 0;
        for (MailAttacheEntry file : files) {
            size += file.getFileSizeInBytes();
        }
        // count picks the plural form and fills the first argument; it may differ from the files'
        // number.
        return context.getResources().getQuantityString(R.plurals.attachments_count, count, count,
                FileSizeFormatter.formatSize(context, size));
    }
}
