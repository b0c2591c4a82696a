package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import github.ankushsachdeva.emojicon.StickerSource;

/**
 * The sticker packs the body's emoji panel offers; a sticker goes into the text as its code.
 */
public class StickerProvider implements StickerSource {
    private static final List<String> PACKS = Arrays.asList("cats", "dogs");

    public StickerProvider(Context context) {
    }

    @Override
    public List<String> getPacks() {
        return PACKS;
    }

    @Override
    public List<String> getStickers(String pack) {
        List<String> codes = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            codes.add("[sticker:" + pack + "/" + i + "]");
        }
        return codes;
    }
}
