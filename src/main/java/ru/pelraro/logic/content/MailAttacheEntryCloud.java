package ru.pelraro.logic.content;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file already in the account's cloud: it goes with the mail as a link.
 */
public class MailAttacheEntryCloud extends MailAttacheEntry {
    private static final long serialVersionUID = 1L;

    private final String url;

    public MailAttacheEntryCloud(String name, long size, String url) {
        super(name, size);
        this.url = url;
        setUploadType(UploadType.CLOUD);
    }

    @Override
    public String getSource() {
        return url;
    }

    @Override
    public void setUploadType(UploadType uploadType) {
        super.setUploadType(UploadType.CLOUD);
    }

    @Override
    public InputStream open(Context context) throws IOException {
        throw new IOException("a cloud file is sent as its link");
    }
}
