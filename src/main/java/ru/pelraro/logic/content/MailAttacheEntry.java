package ru.pelraro.logic.content;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.ui.fragments.adapter.AttachAdapterItem;

/**
 * A file attached to a mail being written: its name, size, how it travels, and its bytes.
 */
public abstract class MailAttacheEntry implements AttachAdapterItem {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final long size;
    private UploadType uploadType = UploadType.DEFAULT;

    protected MailAttacheEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public long getFileSizeInBytes() {
        return size;
    }

    public UploadType getUploadType() {
        return uploadType;
    }

    public void setUploadType(UploadType uploadType) {
        this.uploadType = uploadType;
    }

    /**
     * Where the file is, as the same file's other entries have it.
     */
    public abstract String getSource();

    public abstract InputStream open(Context context) throws IOException;

    @Override
    public boolean equals(Object o) {
        return o instanceof MailAttacheEntry && getClass() == o.getClass()
                && getSource().equals(((MailAttacheEntry) o).getSource());
    }

    @Override
    public int hashCode() {
        return getSource().hashCode();
    }
}
