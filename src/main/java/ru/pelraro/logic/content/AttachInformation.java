package ru.pelraro.logic.content;

import java.io.Serializable;

/**
 * What the screens know of an attachment: its name, type and size, and its URI, the id the server
 * knows it by.
 */
public interface AttachInformation extends Serializable {
    String getFullName();

    String getContentType();

    long getFileSizeInBytes();

    String getUri();
}
