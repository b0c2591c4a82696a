package ru.pelraro.ui;

/**
 * Hears that the user picked a folder in the drawer.
 */
public interface FolderClickListener {
    void onFolderClicked(Long id);
}
