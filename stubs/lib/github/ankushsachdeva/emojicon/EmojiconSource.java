package github.ankushsachdeva.emojicon;

import java.util.List;

/**
 * Stand-in for the unserved emojicon fork: the smiles the panel offers.
 */
public interface EmojiconSource {
    List<String> getEmojicons();
}
