/*
 * An attachment given by a phone path or a content URI, with its size and upload type. The title,
 * the stream and equality use the path and fall back to the URI only when the path is null.
 */
package ru.pelraro.logic.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.ui.fragments.adapter.AttachAdapterItem;

/**
 * A file to attach: a path on the phone, or another app's content URI with the size it told; and
 * how it travels with the mail.
 */
public class MailAttacheEntry implements AttachAdapterItem {
    private static final long serialVersionUID = -3027790733232040851L;

    private final String filePath;
    private final String uri;
    private final long fileSizeInBytes;
    /**
     * Left out of equals and hashCode; starts as DEFAULT.
     */
    private UploadType uploadType = UploadType.DEFAULT;

    public MailAttacheEntry(String filePath, String uri, long fileSizeInBytes) {
        this.filePath = filePath;
        this.uri = uri;
        this.fileSizeInBytes = fileSizeInBytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    /**
     * The file's name: the path's last part, or the URI's.
     */
    @Override
    public String getTitle() {
        // For example, the path /sdcard/a/b.pdf gives b.pdf; a URI without path segments gives
        // null.
        return filePath != null ? new File(filePath).getName() : Uri.parse(uri).getLastPathSegment();
    }

    public UploadType getUploadType() {
        return uploadType;
    }

    public void setUploadType(UploadType uploadType) {
        this.uploadType = uploadType;
    }

    public InputStream open(Context context) throws IOException {
        // The caller owns the returned stream and must close it.
        return filePath != null ? new FileInputStream(filePath) : context.getContentResolver().openInputStream(Uri.parse(uri));
    }

    @Override
    public boolean equals(Object o) {
        // The class check makes a plain entry unequal to a subclass entry with the same path or
        // URI.
        if (!(o instanceof MailAttacheEntry) || o.getClass() != getClass()) {
            return false;
        }
        MailAttacheEntry other = (MailAttacheEntry) o;
        // When both paths are null, entries match on their URIs; a non-null path decides alone.
        return filePath != null ? filePath.equals(other.filePath) : other.filePath == null && uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return filePath != null ? filePath.hashCode() : uri.hashCode();
    }
}
