/*
 * Value with the number of chosen thumbnails and their combined size in bytes, built by the
 * presenter for the view's selection header.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

/**
 * How many thumbnails are chosen, and their size together.
 */
public class SelectionInfo {
    private final int totalItems;
    private final long totalSize;

    public SelectionInfo(int totalItems, long totalSize) {
        this.totalItems = totalItems;
        this.totalSize = totalSize;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
