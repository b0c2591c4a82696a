package ru.pelraro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.fragments.adapter.MailListAdapter;
import ru.pelraro.ui.fragments.mailbox.FloatingMenuFragment;
import ru.pelraro.ui.fragments.mailbox.MailViewFragment;
import ru.pelraro.ui.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.ui.fragments.view.RelativeLayoutPosition;

/**
 * A screen of two panes: the mail list and the message picked in it, shown over the list with its
 * floating menu. Back closes the open message; so does a change of account or folder, and a
 * finished action (move, delete) on it.
 */
public abstract class TwoPanelActivity extends BaseMailActivity implements MailListAdapter.Host {
    /**
     * Set on the intent of a new-mail notification.
     */
    public static final String EXTRA_FROM_PUSH = "from_push";
    private static final String TAG_MAIL_VIEW = "mail_view";
    private static final String TAG_FLOATING_MENU = "floating_menu";

    private String folderKey;

    protected abstract ViewGroup getMailViewContainer();

    /**
     * The container the panes are stacked in.
     */
    protected abstract RelativeLayoutPosition getContainerLayout();

    protected abstract MailsAbstractFragment getMailsFragment();

    protected abstract FloatingMenuFragment createFloatingMenuFragment();

    protected abstract ViewGroup getFloatingMenuContainer();

    protected abstract boolean isMailViewOpened();

    /**
     * Whether the result is that of a finished action on the open message.
     */
    protected abstract boolean isEntityActionResult(RequestCode requestCode, int resultCode, Intent data);

    /**
     * Asks for the permissions the attachments of a message need.
     */
    public abstract void requestStoragePermissions(List<Permission> permissions);

    public Context getAppContext() {
        return getApplicationContext();
    }

    public DataManager getDataManager() {
        return CommonDataManager.from(this);
    }

    public boolean isLaunchFromPush() {
        return getIntent().getBooleanExtra(EXTRA_FROM_PUSH, false);
    }

    /**
     * Whether the screen shows only a meta-thread folder, with no drawer.
     */
    public boolean isMetaThreadsMode() {
        return false;
    }

    protected void requestPermissions(List<Permission> permissions, RequestCode requestCode) {
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).getName();
        }
        ActivityCompat.requestPermissions(this, names, requestCode.id());
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        onFragmentsAttached();
    }

    /**
     * A fragment of the screen was attached.
     */
    public void onFragmentsAttached() {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A message open before the screen was recreated is shown again.
        if (isMailViewOpened()) {
            onMailViewStateChanged(true);
        }
    }

    @Override
    public void onHeaderClick(HeaderInfo header) {
        if (canShowHeader(header) && canShowMailView()) {
            openHeader(header);
        }
    }

    protected boolean canShowHeader(HeaderInfo headerInfo) {
        return headerInfo != null;
    }

    protected boolean canShowMailView() {
        return getMailViewContainer() != null;
    }

    protected void openHeader(HeaderInfo headerInfo) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(getMailViewContainer().getId(), MailViewFragment.newInstance(headerInfo), TAG_MAIL_VIEW);
        if (getFloatingMenuFragment() == null) {
            transaction.add(getFloatingMenuContainer().getId(), createFloatingMenuFragment(), TAG_FLOATING_MENU);
        }
        transaction.commitNow();
        onMailViewStateChanged(true);
    }

    public boolean closeMailView() {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            onMailViewStateChanged(false);
        }
        return fragment != null;
    }

    /**
     * The message's pane was shown or hidden: it and its menu are put in front of the list.
     */
    public void onMailViewStateChanged(boolean value) {
        getMailViewContainer().setVisibility(value ? View.VISIBLE : View.GONE);
        if (value) {
            getContainerLayout().bringChildToFront(getMailViewContainer());
            getContainerLayout().bringChildToFront(getFloatingMenuContainer());
        }
        FloatingMenuFragment menu = getFloatingMenuFragment();
        if (menu != null) {
            menu.updateMenu();
        }
    }

    protected void setMailsListVisible(boolean visible) {
        MailsAbstractFragment fragment = getMailsFragment();
        if (fragment != null && fragment.getView() != null) {
            fragment.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The messages folder intent (action_open_messages_folder) opens its "folder_id" in the account
     * it names, which ChangeAccountAccessEvent made active.
     */
    @Override
    protected void handleLaunchIntent() throws AccessibilityException {
        if (getString(R.string.action_open_messages_folder).equals(getIntent().getAction())) {
            getDataManager().setCurrentFolderId(getIntent().getLongExtra("folder_id", 0));
            onCurrentFolderChanged();
        }
    }

    /**
     * A new intent for the screen: the open message is closed, for the list the intent is for.
     */
    protected void handleIntent(Intent intent) {
        closeMailView();
    }

    protected MailViewFragment getMailViewFragment() {
        return (MailViewFragment) getSupportFragmentManager().findFragmentByTag(TAG_MAIL_VIEW);
    }

    protected FloatingMenuFragment getFloatingMenuFragment() {
        return (FloatingMenuFragment) getSupportFragmentManager().findFragmentByTag(TAG_FLOATING_MENU);
    }

    /**
     * The header of the open message; null while none is open.
     */
    protected HeaderInfo getCurrentHeaderInfo() {
        MailViewFragment fragment = getMailViewFragment();
        return fragment == null ? null : fragment.getHeader();
    }

    protected boolean isMailViewVisible() {
        return isMailViewOpened() && getMailViewContainer().getVisibility() == View.VISIBLE;
    }

    /**
     * The drawer is not there over an open message nor for a meta-thread folder.
     */
    protected boolean canOpenDrawer() {
        return !isMetaThreadsMode() && !isMailViewVisible();
    }

    /**
     * Tells onFolderKeyChanged when the account or the folder shown is another one than before.
     */
    protected void onCurrentFolderChanged() {
        MailboxProfile profile = getDataManager().getContentDataManager().getProfile();
        String key = (profile == null ? null : profile.getLogin()) + "/" + getDataManager().getCurrentFolderId();
        if (!key.equals(folderKey)) {
            folderKey = key;
            onFolderKeyChanged(key);
        }
    }

    /**
     * Another account's or folder's mail is shown: the open message is closed.
     */
    public void onFolderKeyChanged(String folderKey) {
        closeMailView();
    }

    @Override
    protected void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        if (isEntityActionResult(requestCode, resultCode, data)) {
            closeMailView();
        } else {
            onRequestResult(requestCode, resultCode, data);
        }
    }

    /**
     * A result that is not a finished action on the open message.
     */
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
        if (isMailViewOpened()) {
            closeMailView();
        } else {
            super.onBackPressed();
        }
    }
}
