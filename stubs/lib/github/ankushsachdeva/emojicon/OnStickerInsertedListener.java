package github.ankushsachdeva.emojicon;

/**
 * Stand-in for the unserved emojicon fork: hears that a sticker was put into the text.
 */
public interface OnStickerInsertedListener {
    void onStickerInserted(Sticker sticker);
}
