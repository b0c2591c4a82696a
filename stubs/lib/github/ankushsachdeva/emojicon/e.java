package github.ankushsachdeva.emojicon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unserved emojicon fork: the emoji panel of a text field. f() opens it at the
 * bottom of the container (d() closes it); it lists the smiles, or the stickers of the chosen
 * pack; a tap puts the smile or sticker code into the field.
 */
public class e {
    private EmojiEditText editText;
    private ViewGroup container;
    private LinearLayout panel;
    private EmojiconSource emojicons;
    private StickerSource stickers;
    private f.d panelListener;
    private f.a paddingListener;
    private g keyboardListener;
    private i stickerListener;
    private d tabs;
    private TabType tab = TabType.SMILES;
    private String pack;

    /**
     * Hears that the panel took the keyboard's place (a()) or gave it back (b()).
     */
    public interface g {
        void a();

        void b();
    }

    public void a(EmojiEditText editText) {
        this.editText = editText;
    }

    public void a(ViewGroup container) {
        this.container = container;
    }

    public void a(EmojiconSource emojicons) {
        this.emojicons = emojicons;
    }

    public void a(StickerSource stickers) {
        this.stickers = stickers;
    }

    public void a(f.d listener) {
        panelListener = listener;
    }

    public void a(f.a listener) {
        paddingListener = listener;
    }

    public void a(g listener) {
        keyboardListener = listener;
    }

    public void a(i listener) {
        stickerListener = listener;
    }

    public void a(d tabs) {
        this.tabs = tabs;
    }

    /**
     * Whether the panel shows.
     */
    public boolean e() {
        return panel != null;
    }

    /**
     * Opens the panel, or closes it when it shows.
     */
    public void f() {
        if (e()) {
            d();
            return;
        }
        panel = new LinearLayout(container.getContext());
        panel.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(panel);
        fill();
        if (keyboardListener != null) {
            keyboardListener.a();
        }
    }

    /**
     * Closes the panel.
     */
    public void d() {
        if (panel != null) {
            container.removeView(panel);
            panel = null;
            if (paddingListener != null) {
                paddingListener.a(0);
            }
            if (keyboardListener != null) {
                keyboardListener.b();
            }
        }
    }

    /**
     * Lets go of the field, the container and the listeners.
     */
    public void b() {
        d();
        editText = null;
        panelListener = null;
        stickerListener = null;
        tabs = null;
    }

    public void a(TabType tab) {
        this.tab = tab;
        if (tabs != null) {
            tabs.a(tab);
        }
        fill();
    }

    /**
     * The sticker packs.
     */
    public List<String> a() {
        return stickers == null ? new ArrayList<String>() : stickers.getPacks();
    }

    public boolean a(String pack) {
        return a().contains(pack);
    }

    public void b(String pack) {
        this.pack = pack;
        fill();
    }

    public void a(int index) {
        b(a().get(index));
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
                        editText.a(smile);
                    }
                });
            }
        } else if (!a().isEmpty()) {
            final String shown = pack != null ? pack : a().get(0);
            for (final String code : stickers.getStickers(shown)) {
                add(code, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editText.a(code);
                        if (stickerListener != null) {
                            stickerListener.a(new t(shown, code));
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
