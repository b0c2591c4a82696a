package github.ankushsachdeva.emojicon;

/**
 * Stand-in for the unserved emojicon fork: a sticker, its code and its pack.
 */
public class Sticker {
    private final String pack;
    private final String code;

    public Sticker(String pack, String code) {
        this.pack = pack;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getPack() {
        return pack;
    }
}
