/*
 * Declares the calls FoldersPresenter makes to show the drawer. Through its super-interfaces it
 * also takes onProfileChanged and the folder actions that the presenter requests for the bin and
 * spam folders.
 */
package ru.pelraro.ui.fragments.mailbox;

import java.util.List;

import ru.pelraro.logic.content.FolderItemModel;
import ru.pelraro.logic.content.UserMailCloudInfo;
import ru.pelraro.ui.fragments.adapter.AccountItem;
import ru.pelraro.ui.fragments.adapter.FolderAdapter;
import ru.pelraro.ui.fragments.adapter.NavigationItem;

/**
 * What the FoldersPresenter shows the drawer's data on.
 */
public interface FoldersView extends FoldersPresenter.FoldersPresenterListener,
        FolderAdapter.FolderActionListener<FolderItemModel> {

    void setFolderItems(List<NavigationItem> folders);

    void setCloudFolders(List<NavigationItem> items);

    void onCloudInfoLoaded(UserMailCloudInfo cloudInfo);

    void showCloudLoading();

    /**
     * Called with the data source's folder models every time the presenter shows data, both at
     * first display and after each data change.
     */
    void onFoldersLoaded(List<FolderItemModel> itemModels);

    /**
     * The login is the data source's active login, marking which account row is current.
     */
    void updateAccounts(List<AccountItem> items, String selectedAccountLogin);

    /**
     * The user picked the folder.
     */
    void onFolderChanged(long folderId);
}
