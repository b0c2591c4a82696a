package github.ankushsachdeva.emojicon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unserved emojicon fork: the emoji panel of a text field. toggle() opens it at
 * the bottom of the container (dismiss() closes it); it lists the smiles, or the stickers of the
 * chosen pack; a tap puts the smile or sticker code into the field.
 */
public class EmojiPanel {
    private EmojiEditText editText;
    private ViewGroup container;
    private LinearLayout panel;
    private EmojiconSource emojicons;
    private StickerSource stickers;
    private KeyboardListeners.OnSoftKeyboardOpenCloseListener keyboardListener;
    private KeyboardListeners.BottomPaddingListener paddingListener;
    private PanelVisibilityListener visibilityListener;
    private OnStickerInsertedListener stickerListener;
    private OnTabSelectedListener tabs;
    private TabType tab = TabType.SMILES;
    private String pack;

    /**
     * Hears that the panel took the keyboard's place or gave it back.
     */
    public interface PanelVisibilityListener {
        void onPanelShown();

        void onPanelHidden();
    }

    public void setEditText(EmojiEditText editText) {
        this.editText = editText;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setEmojiconSource(EmojiconSource emojicons) {
        this.emojicons = emojicons;
    }

    public void setStickerSource(StickerSource stickers) {
        this.stickers = stickers;
    }

    public void setOnSoftKeyboardOpenCloseListener(KeyboardListeners.OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    public void setBottomPaddingListener(KeyboardListeners.BottomPaddingListener listener) {
        paddingListener = listener;
    }

    public void setPanelVisibilityListener(PanelVisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setOnStickerInsertedListener(OnStickerInsertedListener listener) {
        stickerListener = listener;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener tabs) {
        this.tabs = tabs;
    }

    /**
     * Whether the panel shows.
     */
    public boolean isShowing() {
        return panel != null;
    }

    /**
     * Opens the panel, or closes it when it shows.
     */
    public void toggle() {
        if (isShowing()) {
            dismiss();
            return;
        }
        panel = new LinearLayout(container.getContext());
        panel.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(panel);
        fill();
        if (visibilityListener != null) {
            visibilityListener.onPanelShown();
        }
    }

    /**
     * Closes the panel.
     */
    public void dismiss() {
        if (panel != null) {
            container.removeView(panel);
            panel = null;
            if (paddingListener != null) {
                paddingListener.onBottomPaddingChanged(0);
            }
            if (visibilityListener != null) {
                visibilityListener.onPanelHidden();
            }
        }
    }

    /**
     * Lets go of the field, the container and the listeners.
     */
    public void release() {
        dismiss();
        editText = null;
        keyboardListener = null;
        stickerListener = null;
        tabs = null;
    }

    public void selectTab(TabType tab) {
        this.tab = tab;
        if (tabs != null) {
            tabs.onTabSelected(tab);
        }
        fill();
    }

    /**
     * The sticker packs.
     */
    public List<String> getStickerPacks() {
        return stickers == null ? new ArrayList<String>() : stickers.getPacks();
    }

    public boolean hasStickerPack(String pack) {
        return getStickerPacks().contains(pack);
    }

    public void showStickerPack(String pack) {
        this.pack = pack;
        fill();
    }

    public void showStickerPackAt(int index) {
        showStickerPack(getStickerPacks().get(index));
    }

    private void fill() {
        if (panel == null) {
            return;
        }
        panel.removeAllViews();
        if (tab == TabType.SMILES) {
            for (final String smile : emojicons.getEmojicons()) {
                add(smile, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editText.insert(smile);
                    }
                });
            }
        } else if (!getStickerPacks().isEmpty()) {
            final String shown = pack != null ? pack : getStickerPacks().get(0);
            for (final String code : stickers.getStickers(shown)) {
                add(code, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editText.insert(code);
                        if (stickerListener != null) {
                            stickerListener.onStickerInserted(new Sticker(shown, code));
                        }
                    }
                });
            }
        }
    }

    private void add(String text, View.OnClickListener listener) {
        TextView view = new TextView(panel.getContext());
        view.setText(text);
        view.setOnClickListener(listener);
        panel.addView(view);
    }
}
