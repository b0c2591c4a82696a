package ru.pelraro.logic.content;

import java.io.Serializable;

/**
 * A file to attach: a path on the phone, or another app's content URI with the size it told.
 */
public class MailAttacheEntry implements Serializable {
    private static final long serialVersionUID = -3027790733232040851L;

    private final String filePath;
    private final String uri;
    private final long fileSizeInBytes;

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

    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }
}
