package ru.pelraro.logic.content;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * An attachment another app hands over as a content URI.
 */
public class MailAttacheEntryContent extends MailAttacheEntry {
    private static final long serialVersionUID = 1L;

    private final String uri;

    public MailAttacheEntryContent(Uri uri, String name, long size) {
        super(name, size);
        this.uri = uri.toString();
    }

    @Override
    public String getSource() {
        return uri;
    }

    @Override
    public InputStream open(Context context) throws IOException {
        return context.getContentResolver().openInputStream(Uri.parse(uri));
    }
}
