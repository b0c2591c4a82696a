package ru.pelraro.logic.content;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An attachment read from a file on the phone.
 */
public class MailAttacheEntryLocalFile extends MailAttacheEntry {
    private static final long serialVersionUID = 1L;

    private final String path;

    public MailAttacheEntryLocalFile(File file) {
        super(file.getName(), file.length());
        path = file.getAbsolutePath();
    }

    @Override
    public String getSource() {
        return path;
    }

    @Override
    public InputStream open(Context context) throws IOException {
        return new FileInputStream(path);
    }
}
