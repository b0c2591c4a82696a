package github.ankushsachdeva.emojicon;

import java.util.regex.Pattern;

/**
 * Stand-in for the unserved emojicon fork: get() matches a sticker's code in text.
 */
public final class StickerPattern {
    private static final Pattern STICKER = Pattern.compile("\\[sticker:[^\\]/]+/[^\\]]+\\]");

    private StickerPattern() {
    }

    public static Pattern get() {
        return STICKER;
    }
}
