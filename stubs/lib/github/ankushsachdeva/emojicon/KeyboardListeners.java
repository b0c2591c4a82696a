package github.ankushsachdeva.emojicon;

/**
 * Stand-in for the unserved emojicon fork: the listeners of the panel that stands where the
 * keyboard does.
 */
public final class KeyboardListeners {
    private KeyboardListeners() {
    }

    /**
     * Hears the bottom padding the window needs while the panel shows.
     */
    public interface BottomPaddingListener {
        void onBottomPaddingChanged(int bottomPadding);
    }

    /**
     * Hears that the keyboard opened, with its height, or closed.
     */
    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int height);

        void onKeyboardClose();
    }
}
