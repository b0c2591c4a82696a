/*
 * Shows the current folder's messages and keeps them in step with the data manager. onViewCreated
 * records the folder id and active login it shows, registers as an observer and starts a server
 * refresh. Each onDataChanged compares the manager's current folder and login with the recorded
 * ones: on a switch it drops the edit mode, the selection and the title, and refreshes again, and
 * in every case it redraws the rows. Menu actions on checked rows keep the selection and the
 * meta-thread group names in fields, because the move's target arrives later through
 * onActivityResult from the folder list dialog. Every dialog is shown with this fragment as its
 * target, so its result comes back here keyed by request code.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.cmd.MarkOperation;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.MetaThreadCategory;
import ru.pelraro.logic.content.SelectionEditorFactory;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.ActionListDialog;
import ru.pelraro.ui.dialogs.BaseDialogFragment;
import ru.pelraro.ui.dialogs.MarkAllAsReadDialog;
import ru.pelraro.ui.dialogs.MarkCompleteDialog;
import ru.pelraro.ui.dialogs.MarkSpamDialog;
import ru.pelraro.ui.dialogs.MarkWithMetaThreadsDialog;
import ru.pelraro.ui.dialogs.MoveToFolderCompleteDialog;
import ru.pelraro.ui.dialogs.MoveWithMetaThreadsDialog;
import ru.pelraro.ui.presentation.Plate;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * The messages of the current folder, from the local data and refreshed from the server each time
 * the list is shown and whenever the current folder or the active account changes. Its options
 * menu marks the folder's messages all read, and acts on the messages checked in the edit mode.
 */
public class MailsFragment extends MailsAbstractFragment implements DataManager.Observer {
    /**
     * The folder and login the list shows now; onDataChanged tells a real switch from a plain data
     * change by comparing the manager's values with these.
     */
    private long shownFolderId;
    private String shownLogin;
    /**
     * Set by each menu action on the checked rows and read again in onActivityResult, when the
     * folder picked for a move returns and the confirmation dialog needs the same selection and
     * groups.
     */
    private SelectionEditorFactory selection;
    private List<String> groups;

    private CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before showHeaders and updateActionBar, which both build from shownFolderId.
        shownFolderId = getDataManager().getCurrentFolderId();
        setHasOptionsMenu(true);
        shownLogin = getDataManager().getActiveLogin();
        // Registered before the refresh starts, because the refreshed rows reach the list only
        // through onDataChanged; the refresh callback's onRefreshed draws nothing.
        getDataManager().addObserver(this);
        showHeaders();
        updateActionBar();
        refresh();
    }

    @Override
    public void onDestroyView() {
        // Unregistered along with the view, since onDataChanged redraws the list and retitles the
        // activity.
        getDataManager().removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onDataChanged() {
        long currentFolderId = getDataManager().getCurrentFolderId();
        String login = getDataManager().getActiveLogin();
        // String.valueOf lets a null login be compared without a null check, e.g. null against
        // "a@b" becomes "null" against "a@b", which differ.
        if (currentFolderId != shownFolderId || !String.valueOf(login).equals(String.valueOf(shownLogin))) {
            shownFolderId = currentFolderId;
            shownLogin = login;
            // The checks and the current message belong to the old folder or account, so they are
            // cleared before the new folder is refreshed.
            leaveEditMode();
            setSelectedHeader(null);
            updateActionBar();
            refresh();
        }
        // Rows are redrawn on every change, whether or not the folder switched.
        showHeaders();
    }

    /**
     * The Inbox shows a row for each available meta-thread group above its messages.
     */
    private void showHeaders() {
        List<HeaderInfo> headers = new ArrayList<>();
        // Only the Inbox iterates the available categories; any other folder iterates an empty
        // list and gets no group rows.
        for (MetaThreadCategory category : shownFolderId == MailBoxFolder.INBOX
                ? MetaThreadCategory.getAvailableCategories(getContext()) : new ArrayList<MetaThreadCategory>()) {
            MailBoxFolder folder = getDataManager().getFolder(null, category.getCategoryInfo().getFolderId());
            // Each group row shows its category's title and the message count of the category's
            // folder as a plural string, e.g. a count of 3 picks the plural form for 3.
            headers.add(new HeaderInfo(shownLogin, folder, getString(category.getCategoryInfo().getTitleResId()),
                    getResources().getQuantityString(R.plurals.meta_thread_messages, folder.getMessagesCount(), folder.getMessagesCount())));
        }
        // Message rows follow the group rows, so group rows sit at the top of the adapter.
        for (MailMessage message : getDataManager().getMessages(shownFolderId)) {
            headers.add(new HeaderInfo(message));
        }
        setHeaders(headers);
    }

    private void refresh() {
        // The event keeps the folder id from the moment of the call, so a refresh started for one
        // folder still targets that folder if the shown one changes meanwhile.
        performAccess(new RefreshMessagesEvent(this, shownFolderId));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mails, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The selection group shows only in edit mode; entering and leaving it invalidate the
        // menu, so this runs again each time.
        menu.setGroupVisible(R.id.selection_actions, isInEditMode());
    }

    /**
     * Besides marking the folder all read, the menu acts on the messages checked in the edit mode:
     * marks them, moves them to a folder picked from a list, or marks them spam. Where the checks
     * hold meta-thread groups, marking and moving first ask whether to act on the whole groups.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Marking all read needs no checks; the dialog gets the unread count of the shown folder.
        if (item.getItemId() == R.id.mark_all_read) {
            MailBoxFolder folder = getDataManager().getFolder(null, shownFolderId);
            MarkAllAsReadDialog.newInstance(shownFolderId, new Plate("mark_all_read", Plate.Location.TOOLBAR),
                    folder.getUnreadMessagesCount()).show(getFragmentManager(), "mark_all_read");
            return true;
        }
        List<HeaderInfo> checked = getCheckedHeaders();
        // Every other item acts on checks; with none, false leaves the item unhandled.
        if (checked.isEmpty()) {
            return false;
        }
        selection = new SelectionEditorFactory(checked);
        groups = new ArrayList<>();
        // groups collects getFrom of each checked meta-thread row; that text is joined into the
        // question the marking and moving dialogs ask.
        for (HeaderInfo header : checked) {
            if (header.isMetaThread()) {
                groups.add(header.getFrom());
            }
        }
        if (item.getItemId() == R.id.mark_spam) {
            show(MarkSpamDialog.newInstance(getString(R.string.mark_spam_question,
                    TextUtils.join(", ", selection.getSenders())), selection), RequestCode.MARK_SPAM);
        } else if (item.getItemId() == R.id.move_to_folder) {
            // The shown folder is left out of the move targets.
            ArrayList<FolderChoice> folders = new ArrayList<>();
            for (MailBoxFolder folder : getDataManager().getFolders()) {
                if (folder.getId() != shownFolderId) {
                    folders.add(new FolderChoice(folder));
                }
            }
            ActionListDialog dialog = new ActionListDialog();
            Bundle args = new Bundle();
            // The dialog reads these two keys; the picked item comes back as
            // extra_item_click_action in onActivityResult.
            args.putInt("title_res_id", R.string.move_to_folder);
            args.putSerializable("actions", folders.toArray());
            dialog.setArguments(args);
            show(dialog, RequestCode.MOVE_TO_FOLDER);
        } else {
            // An id's place in this list indexes MarkOperation.values(), e.g. mark_read is at 0
            // and picks the first constant, mark_flag is at 2 and picks the third, so the four ids
            // must stay in the order of the enum's constants.
            MarkOperation operation = MarkOperation.values()[Arrays.asList(R.id.mark_read, R.id.mark_unread,
                    R.id.mark_flag, R.id.mark_unflag).indexOf(item.getItemId())];
            // Both marking dialogs report under MARK_WITH_META_THREADS, whose result in
            // onActivityResult only ends the edit mode.
            show(groups.isEmpty() ? MarkCompleteDialog.newInstance(selection, operation)
                    : MarkWithMetaThreadsDialog.newInstance(getString(R.string.meta_threads_question,
                    TextUtils.join(", ", groups)), selection, operation), RequestCode.MARK_WITH_META_THREADS);
        }
        return true;
    }

    private void show(BaseDialogFragment dialog, RequestCode requestCode) {
        dialog.setTarget(this, requestCode);
        // commitAllowingStateLoss still adds the dialog after the state has been saved; the
        // request code's name is the dialog's tag.
        getFragmentManager().beginTransaction().add(dialog, requestCode.name()).commitAllowingStateLoss();
    }

    /**
     * A folder picked for the move moves the checks there; a finished action ends the edit mode.
     */
    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // A dialog that was not confirmed keeps the edit mode and its checks.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == RequestCode.MOVE_TO_FOLDER) {
            // The picked FolderChoice returns serialized, and its folderId is the target; the move
            // is then confirmed with the stored selection and groups under MOVE_WITH_META_THREADS,
            // whose result reaches the branch below.
            long target = ((FolderChoice) data.getSerializableExtra("extra_item_click_action")).folderId;
            show(groups.isEmpty() ? MoveToFolderCompleteDialog.newInstance(selection, target)
                    : MoveWithMetaThreadsDialog.newInstance(getString(R.string.meta_threads_question,
                    TextUtils.join(", ", groups)), selection, target), RequestCode.MOVE_WITH_META_THREADS);
        } else {
            // Spam, marking and a finished move all end the edit mode here.
            leaveEditMode();
        }
    }

    /**
     * A meta-thread group's row opens its folder in the same screen (action_open_meta_thread_folder).
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HeaderInfo header = (HeaderInfo) parent.getItemAtPosition(position);
        // In edit mode a group row is checked like any other row by the parent class.
        if (!isInEditMode() && header.isMetaThread()) {
            startActivity(new Intent(getString(R.string.action_open_meta_thread_folder)).setClass(getContext(), SlideStackActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("extra_meta_thread_folder", header.getFolderId()));
        } else {
            // The parent class opens a message row or, in edit mode, updates the checks.
            super.onItemClick(parent, view, position, id);
        }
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

    /**
     * A folder in the list of move targets.
     */
    private static class FolderChoice implements ActionListDialog.ActionItem, Serializable {
        private static final long serialVersionUID = -6400806455563389296L;
        private final long folderId;
        private final String name;

        FolderChoice(MailBoxFolder folder) {
            folderId = folder.getId();
            name = folder.getName();
        }

        @Override
        public int getIconResId() {
            return 0;
        }

        @Override
        public int getId() {
            // Narrows the long folder id to an int; the move reads folderId itself, not this id.
            return (int) folderId;
        }

        @Override
        public String toString(Context context) {
            return name;
        }

        @Override
        public String getTag(Context context) {
            return null;
        }
    }

    /**
     * Run through performAccess; access asks the data manager to refresh this event's folder, and
     * getCallHandler builds the callback bound to the owner fragment.
     */
    private static class RefreshMessagesEvent extends FragmentAccessEvent<MailsFragment, DataManager.RefreshCallback> {
        private static final long serialVersionUID = -3377128540512457117L;
        private final long folderId;

        RefreshMessagesEvent(MailsFragment owner, long folderId) {
            super(owner);
            this.folderId = folderId;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // The event passes itself as the refresh callback.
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
                    // A failed refresh only reports a fixed message through the owner's context;
                    // it does not retry.
                    ErrorReporter.from(owner.getContext()).error()
                            .withMessage(owner.getString(R.string.error_loading_messages)).show();
                }
            };
        }
    }
}
