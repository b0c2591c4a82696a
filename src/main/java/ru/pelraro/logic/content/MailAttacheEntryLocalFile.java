package ru.pelraro.logic.content;

import java.io.File;

/**
 * An attachment read from a file on the phone.
 */
public class MailAttacheEntryLocalFile extends MailAttacheEntry {
    private static final long serialVersionUID = 1L;

    public MailAttacheEntryLocalFile(File file) {
        super(file.getAbsolutePath(), null, file.length());
    }
}
