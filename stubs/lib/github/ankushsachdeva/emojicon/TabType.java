package github.ankushsachdeva.emojicon;

/**
 * The emoji panel's tabs.
 */
public enum TabType {
    SMILES,
    STICKERS
}
