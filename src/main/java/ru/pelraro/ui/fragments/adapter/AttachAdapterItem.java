package ru.pelraro.ui.fragments.adapter;

import java.io.Serializable;

/**
 * An entry of a mail's attachment list: a file or a money transfer.
 */
public interface AttachAdapterItem extends Serializable {
    /**
     * The name the list shows.
     */
    String getTitle();

    long getFileSizeInBytes();
}
