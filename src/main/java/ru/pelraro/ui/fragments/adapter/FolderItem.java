package ru.pelraro.ui.fragments.adapter;

/**
 * A drawer row that stands for a folder without being one of the account's folder list.
 */
public class FolderItem {
}
