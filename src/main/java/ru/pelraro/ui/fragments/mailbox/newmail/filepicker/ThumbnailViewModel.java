package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

import java.io.File;

/**
 * A recent image of the phone in the picker's strip, and whether it is chosen.
 */
public class ThumbnailViewModel {
    private final File file;
    private boolean selected;

    public ThumbnailViewModel(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
