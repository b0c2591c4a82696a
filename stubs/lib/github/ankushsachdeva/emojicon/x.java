package github.ankushsachdeva.emojicon;

import java.util.regex.Pattern;

/**
 * Stand-in for the unserved emojicon fork: a() matches a sticker's code in text.
 */
public final class x {
    private static final Pattern STICKER = Pattern.compile("\\[sticker:[^\\]/]+/[^\\]]+\\]");

    private x() {
    }

    public static Pattern a() {
        return STICKER;
    }
}
