package ru.pelraro.ui.fragments.mailbox;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;

/**
 * Makes the presenters of the drawer's screens; the application's locator holds it.
 */
public class FilePickerFactory {

    public FoldersPresenter createPresenter(BaseMailActivity host, FoldersView view, NavDrawerDataSourceProvider dataSource) {
        return new FoldersPresenter(host, view, dataSource);
    }
}
