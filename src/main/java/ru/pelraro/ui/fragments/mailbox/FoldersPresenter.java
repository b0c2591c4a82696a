package ru.pelraro.ui.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FolderItemModel;
import ru.pelraro.logic.content.UserMailCloudInfo;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.navigation.NavigationObserver;
import ru.pelraro.logic.navigation.NavigationViewModel;
import ru.pelraro.logic.navigation.args.NavigationArguments;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.WelcomeActivity;
import ru.pelraro.ui.dialogs.UpdateCredentialsDialog;
import ru.pelraro.ui.fragments.settings.SettingsActivity;
import ru.pelraro.ui.fragments.adapter.FolderItem;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;
import ru.pelraro.utils.Locator;

/**
 * The drawer's logic: shows the accounts and the active account's folders from the local data,
 * refreshes them from the server, and turns the user's picks into the view's and the data's
 * changes. It keeps the current folder across the recreation of its fragment.
 */
public class FoldersPresenter implements DataManager.Observer, BaseMailboxFragment.Presenter {
    private static final String STATE_CURRENT_FOLDER = "current_folder";

    private final BaseMailActivity host;
    private final FoldersView view;
    private final NavDrawerDataSourceProvider dataSource;

    public FoldersPresenter(BaseMailActivity host, FoldersView view, NavDrawerDataSourceProvider dataSource) {
        this.host = host;
        this.view = view;
        this.dataSource = dataSource;
    }

    /**
     * Shows what the local data has, then refreshes it from the server.
     */
    public void onViewReady() {
        showData();
        dataSource.refresh();
    }

    @Override
    public void onDataChanged() {
        showData();
        view.onProfileChanged();
    }

    private void showData() {
        view.updateAccounts(dataSource.getAccounts(), dataSource.getActiveLogin());
        view.onFoldersLoaded(dataSource.getFolders());
    }

    public void selectFolder(long folderId) {
        view.onFolderChanged(folderId);
    }

    /**
     * Makes the account active; an account whose token the server refused asks first whether to
     * sign in again, disconnect it or stay.
     */
    public void selectProfile(MailboxProfile profile) {
        if (MailboxProfile.isUnauthorized(profile.getLogin(), host.getAuthenticator())) {
            UpdateCredentialsDialog dialog = UpdateCredentialsDialog.newInstance(host, profile);
            dialog.setTarget((Fragment) view, RequestCode.LOGOUT);
            dialog.show(host.getSupportFragmentManager(), "update_credentials");
            return;
        }
        CommonDataManager.from(host).setActiveProfile(profile);
        dataSource.refresh();
    }

    /**
     * Starts the account manager's flow that adds an account of the app's type.
     */
    public void addAccount() {
        host.getAuthenticator().addAccount("park.exchange.client.app", "ru.pelraro", null, null, host, null, null);
    }

    public void openSettings() {
        host.startActivity(new Intent(host, SettingsActivity.class));
    }

    public void clearBin() {
        requestFolderAction(MailBoxFolder.TRASH);
    }

    public void clearSpam() {
        requestFolderAction(MailBoxFolder.SPAM);
    }

    /**
     * Asks the view for the folder's action, when the active account has the folder.
     */
    private void requestFolderAction(long folderId) {
        for (FolderItemModel folder : dataSource.getFolders()) {
            if (folder.getId() == folderId) {
                view.onFolderActionRequested(folder);
            }
        }
    }

    /**
     * The app has no mail cloud: nothing is deleted.
     */
    public void deleteFolder(UserMailCloudInfo cloudInfo) {
    }

    /**
     * No row of the drawer is a FolderItem: nothing happens.
     */
    public void onFolderItemClick(FolderItem folderItem, int position) {
    }

    /**
     * Opens the row's link from the host, with the payload as the "payload" extra.
     */
    public void onNavigationItemClick(String action, String payload) {
        NavigationArguments args = new NavigationArguments(host);
        args.getExtras().putString("payload", payload);
        Locator.from(host).locate(NavigationViewModel.class).navigate(action)
                .observe(MailboxCommandHost.mainThread(), new NavigationObserver(args));
    }

    /**
     * The answer of the update-credentials dialog: signing in again opens the sign-in screen for
     * the login, disconnecting signs the account out.
     */
    @Override
    public void onResult(RequestCode requestCode, int result, Intent data) {
        if (requestCode != RequestCode.LOGOUT || result != Activity.RESULT_OK) {
            return;
        }
        String login = data.getStringExtra("login");
        switch ((UpdateCredentialsDialog.UpdateCredentialsActions) data.getSerializableExtra("extra_item_click_action")) {
            case SIGN_IN:
                host.startActivity(new Intent(host, WelcomeActivity.class).putExtra("welcome_screen_account_key", login));
                break;
            case DISCONNECT:
                CommonDataManager.from(host).logout(CommonDataManager.from(host).getMailboxProfile(login),
                        (DataManager.LogoutListener) host);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        outState.putLong(STATE_CURRENT_FOLDER, CommonDataManager.from(host).getCurrentFolderId());
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        CommonDataManager.from(host).setCurrentFolderId(savedState.getLong(STATE_CURRENT_FOLDER));
    }

    /**
     * The drawer's view of what the presenter tells.
     */
    public interface FoldersPresenterListener {
        void onProfileChanged();
    }
}
