package ru.pelraro.ui.fragments.adapter;

/**
 * Makes the drawer's action rows around the folder list.
 */
public interface FolderHeaderBuilder {
    ConcatAdapter.ActionItem createCloudItem(Runnable action);

    ConcatAdapter.ActionItem createProgressItem(Runnable action);

    ConcatAdapter.ActionItem createFooterItem(Runnable action);
}
