package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FolderItemModel;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.fragments.adapter.AccountItem;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * The drawer's data: the accounts and the active account's folders from the local data (and the
 * Outbox while mail waits to be sent), and their refresh from the server, run as an access event
 * of the drawer's fragment.
 */
public class NavDrawerDataSourceProvider {
    private final BaseMailFragment owner;

    public NavDrawerDataSourceProvider(BaseMailFragment owner) {
        this.owner = owner;
    }

    private CommonDataManager getDataManager() {
        return CommonDataManager.from(owner.getContext());
    }

    public List<AccountItem> getAccounts() {
        List<AccountItem> items = new ArrayList<>();
        for (MailboxProfile profile : getDataManager().getMailboxProfiles()) {
            items.add(new AccountItem(profile));
        }
        return items;
    }

    public String getActiveLogin() {
        return getDataManager().getActiveLogin();
    }

    public List<FolderItemModel> getFolders() {
        List<FolderItemModel> items = new ArrayList<>();
        for (MailBoxFolder folder : getDataManager().getFolders()) {
            items.add(new FolderItemModel(folder));
        }
        // the Outbox, the send queue on the phone, is listed while it holds mail
        int queued = getDataManager().getMessages(MailBoxFolder.OUTBOX).size();
        if (queued > 0) {
            items.add(new FolderItemModel(new MailBoxFolder(getActiveLogin(), MailBoxFolder.OUTBOX,
                    owner.getString(R.string.outbox), queued, 0)));
        }
        return items;
    }

    /**
     * Loads the active account's profile and folders from the server; a failure is told to the
     * user while the fragment is there.
     */
    public void refresh() {
        owner.performAccess(new RefreshFoldersEvent(owner));
    }

    private static class RefreshFoldersEvent extends FragmentAccessEvent<BaseMailFragment, DataManager.RefreshCallback> {
        private static final long serialVersionUID = 5140381474385017532L;

        RefreshFoldersEvent(BaseMailFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            getDataManagerOrThrow().refreshFolders(handler, this);
        }

        @NonNull
        @Override
        protected DataManager.RefreshCallback getCallHandler(@NonNull final BaseMailFragment owner) {
            return new DataManager.RefreshCallback() {
                @Override
                public void onRefreshed() {
                    // The data manager's observers redraw the drawer.
                }

                @Override
                public void onError() {
                    ErrorReporter.from(owner.getContext()).error()
                            .withMessage(owner.getString(R.string.error_loading_folders)).show();
                }
            };
        }
    }
}
