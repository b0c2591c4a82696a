package github.ankushsachdeva.emojicon;

/**
 * Stand-in for the unserved emojicon fork: the panel's tab buttons, told which tab is on.
 */
public interface OnTabSelectedListener {
    void onTabSelected(TabType tab);
}
