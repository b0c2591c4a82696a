/*
 * Reads the image from a file path; the context is not used, and each open gives a new stream that
 * the caller must close.
 */
package ru.pelraro.utils.resize;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image file on the phone.
 */
public class FileInputStreamWrapper implements InputStreamWrapper {
    private static final long serialVersionUID = 2719412839527012543L;
    private final String path;

    public FileInputStreamWrapper(String path) {
        this.path = path;
    }

    @Override
    public InputStream open(Context context) throws IOException {
        // A missing file fails here with FileNotFoundException.
        return new FileInputStream(path);
    }
}
