/*
 * Builds intents that pass a file to other apps as a content URI from the file provider under a
 * fixed authority, with read access granted. The send intent's type comes from the file itself,
 * and the view intent's type is the one given at construction.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import ru.pelraro.utils.FileSizeFormatter;

/**
 * Intents that hand a downloaded attachment to other apps, through the app's file provider with
 * a read grant.
 */
public class AttachIntentBuilder {
    private static final String AUTHORITY = "park.exchange.client.app.files";

    private final Context context;
    private final String mimeType;

    public AttachIntentBuilder(Context context) {
        // Without a MIME type, view intents carry a null type.
        this(context, null);
    }

    public AttachIntentBuilder(Context context, String mimeType) {
        this.context = context;
        this.mimeType = mimeType;
    }

    public Intent buildShareIntent(File file) {
        return new Intent(Intent.ACTION_SEND)
                .setType(FileSizeFormatter.getMimeType(file, false, "application/octet-stream"))
                .putExtra(Intent.EXTRA_STREAM, getUri(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public Intent buildViewIntent(File file) {
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(getUri(file), mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private Uri getUri(File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority.
        return android.support.v4.content.FileProvider.getUriForFile(context, AUTHORITY, file);
    }
}
