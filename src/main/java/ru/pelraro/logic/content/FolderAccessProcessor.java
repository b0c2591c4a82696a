package ru.pelraro.logic.content;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.FolderLoginDialog;

/**
 * Resolves a folder locked by a password: it asks for the password (a FolderLoginDialog answering
 * the host's AccessFragment), and the waiting accesses run again once the server took it. Given
 * up, each waiting access hears of it; when none of them handles it, the host does.
 */
public class FolderAccessProcessor extends AccessProcessor<BaseMailActivity> {
    private static final long serialVersionUID = 2305906325218468416L;
    private static final String TAG = "folder_login";

    private MailBoxFolder folder;

    public void onFolderAccessDenied(AccessCallBack cb, MailBoxFolder folder) {
        addAccessCallback(cb);
        this.folder = folder;
        FragmentManager fragmentManager = getHost().getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            FolderLoginDialog dialog = FolderLoginDialog.newInstance(folder);
            dialog.setTarget(getHost().getAccessFragment(), RequestCode.FOLDER_LOGIN);
            fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
        }
    }

    public void onFolderLoginResult(boolean loggedIn) {
        if (loggedIn) {
            retryAccess();
            return;
        }
        boolean handled = false;
        for (AccessCallBack cb : new ArrayList<>(getAccessCallbacks())) {
            handled |= ((FragmentAccessEvent<?, ?>) cb).onCancelled();
        }
        cancelAccess();
        if (!handled && getHost() != null) {
            getHost().onFolderLoginCancelled(folder);
        }
    }
}
