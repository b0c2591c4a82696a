package ru.pelraro.logic.content;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file already in the account's cloud: it goes with the mail as its link (the URI).
 */
public class MailAttacheEntryCloud extends MailAttacheEntry {
    private static final long serialVersionUID = 1L;

    private final String name;

    public MailAttacheEntryCloud(String name, long size, String url) {
        super(null, url, size);
        this.name = name;
        super.setUploadType(UploadType.CLOUD);
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public void setUploadType(UploadType uploadType) {
    }

    @Override
    public InputStream open(Context context) throws IOException {
        throw new IOException("a cloud file is sent as its link");
    }
}
