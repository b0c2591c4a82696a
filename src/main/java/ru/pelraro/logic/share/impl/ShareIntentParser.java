package ru.pelraro.logic.share.impl;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.MailAttacheEntryContent;
import ru.pelraro.logic.content.MailAttacheEntryLocalFile;
import ru.pelraro.logic.share.NewMailParameters;

/**
 * Reads the files another app hands over: the intent's data, its clip and its EXTRA_STREAM.
 */
public class ShareIntentParser {
    private final Context context;

    private ShareIntentParser(Context context) {
        this.context = context;
    }

    public static ShareIntentParser from(Context context) {
        return new ShareIntentParser(context);
    }

    /**
     * Null when the intent hands over nothing.
     */
    public NewMailParameters parse(Intent data) {
        if (data == null) {
            return null;
        }
        List<Uri> uris = new ArrayList<>();
        if (data.getData() != null) {
            uris.add(data.getData());
        }
        ClipData clip = data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            if (clip.getItemAt(i).getUri() != null && !uris.contains(clip.getItemAt(i).getUri())) {
                uris.add(clip.getItemAt(i).getUri());
            }
        }
        Uri stream = data.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null && !uris.contains(stream)) {
            uris.add(stream);
        }
        ArrayList<MailAttacheEntry> entries = new ArrayList<>();
        for (Uri uri : uris) {
            MailAttacheEntry entry = toEntry(uri);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries.isEmpty() ? null : new NewMailParameters(entries);
    }

    private MailAttacheEntry toEntry(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.isFile() ? new MailAttacheEntryLocalFile(file) : null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new MailAttacheEntryContent(uri, cursor.getString(0), cursor.getLong(1));
            }
        }
        return null;
    }
}
