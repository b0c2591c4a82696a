package ru.pelraro.ui.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.MarkAllAsReadDialog;
import ru.pelraro.ui.presentation.Plate;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * The messages of the current folder, from the local data and refreshed from the server each time
 * the list is shown and whenever the current folder or the active account changes. Its options
 * menu marks the folder's messages all read.
 */
public class MailsFragment extends MailsAbstractFragment implements DataManager.Observer {
    private long shownFolderId;
    private String shownLogin;

    private CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        shownFolderId = getDataManager().getCurrentFolderId();
        setHasOptionsMenu(true);
        shownLogin = getDataManager().getActiveLogin();
        getDataManager().addObserver(this);
        showHeaders();
        updateActionBar();
        refresh();
    }

    @Override
    public void onDestroyView() {
        getDataManager().removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onDataChanged() {
        long currentFolderId = getDataManager().getCurrentFolderId();
        String login = getDataManager().getActiveLogin();
        if (currentFolderId != shownFolderId || !String.valueOf(login).equals(String.valueOf(shownLogin))) {
            shownFolderId = currentFolderId;
            shownLogin = login;
            leaveEditMode();
            setSelectedHeader(null);
            updateActionBar();
            refresh();
        }
        showHeaders();
    }

    private void showHeaders() {
        List<HeaderInfo> headers = new ArrayList<>();
        for (MailMessage message : getDataManager().getMessages(shownFolderId)) {
            headers.add(new HeaderInfo(message));
        }
        setHeaders(headers);
    }

    private void refresh() {
        performAccess(new RefreshMessagesEvent(this, shownFolderId));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mails, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.mark_all_read) {
            return false;
        }
        MailBoxFolder folder = getDataManager().getFolder(null, shownFolderId);
        MarkAllAsReadDialog.newInstance(shownFolderId, new Plate("mark_all_read", Plate.Location.TOOLBAR),
                folder.getUnreadMessagesCount()).show(getFragmentManager(), "mark_all_read");
        return true;
    }

    /**
     * The title is the current folder's name, the app's name while the folder is not loaded. On the
     * main screen the navigation button opens the drawer.
     */
    @Override
    public void updateActionBar() {
        MailBoxFolder folder = getDataManager().getFolder(null, shownFolderId);
        getActivity().setTitle(folder != null ? folder.getName() : getString(R.string.app_name));
        if (getActivity() instanceof SlideStackActivity) {
            ((SlideStackActivity) getActivity()).setNavigationIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_menu));
        }
    }

    /**
     * The list shows no social banners, so the social requests' results change nothing in it.
     */
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    /**
     * Tells the message over the list; always shown.
     */
    public boolean showCloudMessage(CloudMessageBuilder builder) {
        Toast.makeText(getContext(), builder.getMessage(), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Text selection in the mail view ends the list's edit mode.
     */
    public void onMailViewActionModeStarted() {
        leaveEditMode();
    }

    private static class RefreshMessagesEvent extends FragmentAccessEvent<MailsFragment, DataManager.RefreshCallback> {
        private static final long serialVersionUID = -3377128540512457117L;
        private final long folderId;

        RefreshMessagesEvent(MailsFragment owner, long folderId) {
            super(owner);
            this.folderId = folderId;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            getDataManagerOrThrow().refreshMessages(handler, folderId, this);
        }

        @NonNull
        @Override
        protected DataManager.RefreshCallback getCallHandler(@NonNull final MailsFragment owner) {
            return new DataManager.RefreshCallback() {
                @Override
                public void onRefreshed() {
                    // The data manager's observers redraw the list.
                }

                @Override
                public void onError() {
                    ErrorReporter.from(owner.getContext()).error()
                            .withMessage(owner.getString(R.string.error_loading_messages)).show();
                }
            };
        }
    }
}
