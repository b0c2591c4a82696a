/*
 * Collects the URIs of a share intent and makes each into an entry. The intent's data URI comes
 * first, then each clip-data item's URI, then EXTRA_STREAM: a single URI for ACTION_SEND or a list
 * for ACTION_SEND_MULTIPLE. A LinkedHashSet keeps first-seen order and drops a URI met twice, such
 * as a stream also listed in the clip data. file: URIs become path entries sized from disk; other
 * URIs stay URI entries sized by a content resolver query.
 */
package ru.pelraro.logic.share.impl;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.share.NewMailParameters;

/**
 * Reads the files another app hands over: the intent's data, its clip data and its EXTRA_STREAM
 * (one or several). A file: URI becomes a path, any other URI stays one with the size its provider
 * tells (0 when unknown).
 */
public class ShareIntentParser {
    private final Context context;

    private ShareIntentParser(Context context) {
        this.context = context;
    }

    public static ShareIntentParser from(Context context) {
        // Keeps the application context rather than the caller's, so the parser does not hold on
        // to an activity.
        return new ShareIntentParser(context.getApplicationContext());
    }

    public NewMailParameters parse(Intent intent) {
        Set<Uri> uris = new LinkedHashSet<>();
        if (intent.getData() != null) {
            uris.add(intent.getData());
        }
        ClipData clip = intent.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            if (clip.getItemAt(i).getUri() != null) {
                uris.add(clip.getItemAt(i).getUri());
            }
        }
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        }
        List<MailAttacheEntry> attachments = new ArrayList<>();
        for (Uri uri : uris) {
            // File.length gives 0 for a file that does not exist.
            attachments.add("file".equals(uri.getScheme()) ? new MailAttacheEntry(uri.getPath(), null, new File(uri.getPath()).length())
                    : new MailAttacheEntry(null, uri.toString(), getSize(uri)));
        }
        return new NewMailParameters(attachments);
    }

    private long getSize(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // Reads the SIZE column of the first row. With no cursor, no row or a null size the
            // result is 0, and try-with-resources closes the cursor.
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        }
    }
}
