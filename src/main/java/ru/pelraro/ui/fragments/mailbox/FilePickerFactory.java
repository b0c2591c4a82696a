package ru.pelraro.ui.fragments.mailbox;

import android.support.v4.app.Fragment;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.FilePickerNavigator;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.FilePickerPresenter;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.FilePickerView;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;

/**
 * Makes the presenters of the drawer's screens and of the file picker; the application's locator holds it.
 */
public class FilePickerFactory {

    /**
     * The file picker's presenter, for the mail whose fragment the navigator serves.
     */
    public FilePickerPresenter create(FilePickerNavigator navigator, FilePickerPresenter.StateInfoProvider info,
                                      FilePickerPresenter.PermissionRequester permissions, FilePickerView view) {
        return new FilePickerPresenter(((Fragment) view).getContext(), navigator, info, permissions, view);
    }

    public FoldersPresenter createPresenter(BaseMailActivity host, FoldersView view, NavDrawerDataSourceProvider dataSource) {
        return new FoldersPresenter(host, view, dataSource);
    }
}
