package github.ankushsachdeva.emojicon;

import java.util.List;

/**
 * Stand-in for the unserved emojicon fork: the sticker packs and their stickers' codes.
 */
public interface StickerSource {
    List<String> getPacks();

    List<String> getStickers(String pack);
}
