package github.ankushsachdeva.emojicon;

/**
 * Stand-in for the unserved emojicon fork: a sticker, its code and its pack (b()).
 */
public class t {
    private final String pack;
    private final String code;

    public t(String pack, String code) {
        this.pack = pack;
        this.code = code;
    }

    public String a() {
        return code;
    }

    public String b() {
        return pack;
    }
}
