package github.ankushsachdeva.emojicon;

/**
 * Stand-in for the unserved emojicon fork: the listeners of the panel that stands where the
 * keyboard does.
 */
public final class f {
    private f() {
    }

    /**
     * Hears the bottom padding the window needs while the panel shows.
     */
    public interface a {
        void a(int bottomPadding);
    }

    /**
     * Hears that the keyboard opened with its height (a(int)) or closed (a()).
     */
    public interface d {
        void a(int height);

        void a();
    }
}
