/*
 * Shows the active account's folders in a plain list whose first row creates a new folder, and
 * sends each folder row through an action dialog to rename or delete it. The activity adds
 * FolderListFragment only on first creation. The fragment watches the data manager from
 * onViewCreated to onDestroyView and rebuilds its rows on every change. A folder click saves that
 * folder's id in chosenFolderId, which survives recreation through saved state, and opens
 * ActionListDialog. That dialog's result opens the rename or delete fragment for the saved id, and
 * any dialog that answers 101 first opens the folder's password dialog.
 */
package ru.pelraro.ui.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.FolderDeleteFragment;
import ru.pelraro.ui.FolderRenameFragment;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.ActionListDialog;
import ru.pelraro.ui.dialogs.BaseDialogFragment;
import ru.pelraro.ui.dialogs.CreateFolderDialog;
import ru.pelraro.ui.dialogs.FolderLoginDialog;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;
import ru.pelraro.ui.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;

/**
 * The settings hub's folder list: "Add folder", then the active account's folders; a folder's
 * row offers rename and delete.
 */
public class FoldersSettingsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the list fragment by itself, so adding it
        // again would stack a second list on top.
        if (savedInstanceState == null) {
            // commitNow attaches the fragment at once instead of on a later pass of the main loop.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FolderListFragment()).commitNow();
        }
    }

    /**
     * The list; it receives the results of the folder dialogs it opens, and redraws whenever the
     * local data changes.
     */
    public static class FolderListFragment extends BaseMailFragment implements DataManager.Observer,
            AdapterView.OnItemClickListener {
        /**
         * Row 0 is always the "add folder" label, so row n shows folders.get(n - 1).
         */
        private ArrayAdapter<String> adapter;
        /**
         * The folders as of the last onDataChanged; onItemClick and the create and rename dialogs
         * all read this same list.
         */
        private List<MailBoxFolder> folders;
        /**
         * The folder whose action dialog is open. The dialog's result carries only the chosen
         * action, so onActivityResult reads the folder back from this id.
         */
        private long chosenFolderId;

        private CommonDataManager getDataManager() {
            return CommonDataManager.from(getContext());
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Restored before any dialog result reaches the recreated fragment, because
            // onActivityResult needs this id.
            if (savedInstanceState != null) {
                chosenFolderId = savedInstanceState.getLong("chosen_folder");
            }
            ListView list = new ListView(getContext());
            // A ListView with an id lets the framework save and restore its state across
            // recreation.
            list.setId(R.id.folder_list);
            adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
            return list;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Registered here and removed in onDestroyView, so the observer lives exactly as long
            // as the adapter it writes into.
            getDataManager().addObserver(this);
            // Fills the list straight away from the current data instead of waiting for the first
            // change.
            onDataChanged();
            new NavDrawerDataSourceProvider(this).refresh();
        }

        @Override
        public void onDestroyView() {
            // Unregistered before the view goes, so no change can fill an adapter that is no
            // longer shown.
            getDataManager().removeObserver(this);
            super.onDestroyView();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putLong("chosen_folder", chosenFolderId);
        }

        @Override
        public void onDataChanged() {
            folders = getDataManager().getFolders();
            // Clearing and then adding the label first keeps rows aligned with folders. For
            // example, folders [Inbox, Work] give rows ["Add folder", "Inbox", "Work"], and a
            // click on row 2 reads folders.get(1), which is Work.
            adapter.clear();
            adapter.add(getString(R.string.add_folder));
            for (MailBoxFolder folder : folders) {
                adapter.add(folder.getName());
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                // The create dialog gets the active login and the current folder list.
                show(CreateFolderDialog.newInstance(getDataManager().getActiveLogin(), folders), RequestCode.CREATE_FOLDER);
            } else {
                MailBoxFolder folder = folders.get(position - 1);
                chosenFolderId = folder.getId();
                ActionListDialog dialog = new ActionListDialog();
                Bundle args = new Bundle();
                args.putString("title_string", folder.getName());
                // The dialog lists every FolderAction, and its result returns the chosen one under
                // "extra_item_click_action".
                args.putSerializable("actions", FolderAction.values());
                dialog.setArguments(args);
                show(dialog, RequestCode.EDIT_FOLDER);
            }
        }

        /**
         * Makes this fragment the dialog's target, so the result comes to onActivityResult with
         * the request code. It also tags the dialog with that code's name.
         */
        private void show(BaseDialogFragment dialog, RequestCode requestCode) {
            dialog.setTarget(this, requestCode);
            // commitAllowingStateLoss lets the dialog open even after the state has been saved,
            // but then it may not come back after recreation.
            getFragmentManager().beginTransaction().add(dialog, requestCode.name()).commitAllowingStateLoss();
        }

        /**
         * A rename or delete that found the folder locked answers 101 with it: its password is
         * asked for, and the change can be made once the folder is open.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // This is checked before the request code, so the rename, delete or any other dialog
            // shown here can answer 101. The locked folder comes in "extra_folder".
            if (resultCode == 101) {
                show(FolderLoginDialog.newInstance((MailBoxFolder) data.getSerializableExtra("extra_folder")), RequestCode.FOLDER_LOGIN);
            } else if (RequestCode.from(requestCode) == RequestCode.EDIT_FOLDER && resultCode == Activity.RESULT_OK) {
                // The folder is looked up again by the saved id rather than taken from folders,
                // which may have changed while the dialog was open.
                MailBoxFolder folder = getDataManager().getFolder(null, chosenFolderId);
                // Comparing with == works because enum constants stay the same objects through
                // serialization. Any action other than RENAME, which means DELETE, goes to the
                // else branch.
                if (data.getSerializableExtra("extra_item_click_action") == FolderAction.RENAME) {
                    show(FolderRenameFragment.newInstance(folder, folders), RequestCode.RENAME_FOLDER);
                } else {
                    show(FolderDeleteFragment.newInstance(folder), RequestCode.DELETE_FOLDER);
                }
            }
        }
    }

    /**
     * What can be done with a folder of the list.
     */
    public enum FolderAction implements ActionListDialog.ActionItem {
        /**
         * getId returns the ordinal, so RENAME is 0 and DELETE is 1. Reordering the constants
         * changes their ids.
         */
        RENAME(R.string.rename_folder),
        DELETE(R.string.delete_folder);

        private final int title;

        FolderAction(int title) {
            this.title = title;
        }

        @Override
        public int getIconResId() {
            // 0 is never a valid resource id, so these actions have no icon resource.
            return 0;
        }

        @Override
        public int getId() {
            return ordinal();
        }

        @Override
        public String toString(Context context) {
            return context.getString(title);
        }

        @Override
        public String getTag(Context context) {
            return null;
        }
    }
}
