package ru.pelraro.logic.content;

/**
 * How a file type is drawn: a background and an icon; icon 0 means the type has none.
 */
public class AttachIconInfo {
    private final int backgroundRes;
    private final int iconRes;

    public AttachIconInfo(int backgroundRes, int iconRes) {
        this.backgroundRes = backgroundRes;
        this.iconRes = iconRes;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
