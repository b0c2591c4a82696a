package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the unserved emojicon fork: a text field smiles and stickers are put into.
 */
public class EmojiEditText extends EditText {
    private EmojiconSource emojicons;

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The smiles the field knows.
     */
    public void setEmojiconSource(EmojiconSource emojicons) {
        this.emojicons = emojicons;
    }

    /**
     * Puts the text where the cursor is, in place of the selection.
     */
    public void insert(String text) {
        int start = Math.max(getSelectionStart(), 0);
        int end = Math.max(getSelectionEnd(), 0);
        getText().replace(Math.min(start, end), Math.max(start, end), text);
    }
}
