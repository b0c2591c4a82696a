/*
 * Offers the emoji panel a fixed list of six smiles, the same on every call.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import github.ankushsachdeva.emojicon.EmojiconSource;

/**
 * The smiles the body's emoji panel offers.
 */
public class EmojiconProvider implements EmojiconSource {

    public EmojiconProvider(Context context) {
    }

    @Override
    public List<String> getEmojicons() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove smiles.
        return Arrays.asList("\ud83d\ude00", "\ud83d\ude02", "\ud83d\ude09", "\ud83d\ude0d", "\ud83d\ude22", "\ud83d\udc4d");
    }
}
