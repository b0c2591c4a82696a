/*
 * Backs the drawer's folder list with a private copy of the folders that setFolders replaces as a
 * whole. Each row shows the folder's name and its unread count, and shows the action button only
 * for folders that can be emptied. A tap on that button goes to the listener with that row's
 * folder. A row is marked activated when its folder is the one CommonDataManager holds as current,
 * and that is read again on each bind.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.FolderItemModel;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * The drawer's folders: each with its unread count, the current folder marked, and an action to
 * empty the folders that can be emptied.
 */
public class FolderAdapter extends BaseAdapter {
    private final Context context;
    private final FolderActionListener<FolderItemModel> listener;
    private final List<FolderItemModel> folders = new ArrayList<>();

    public FolderAdapter(Context context, FolderActionListener<FolderItemModel> listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the given folders, so later changes to the caller's list do not reach the adapter,
     * and then redraws the rows.
     */
    public void setFolders(List<FolderItemModel> folders) {
        this.folders.clear();
        this.folders.addAll(folders);
        notifyDataSetChanged();
    }

    public FolderItemModel getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public FolderItemModel getItem(int position) {
        return getFolder(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the folder's own id rather than the position, so a row keeps its id when folders
        // are added or moved.
        return getFolder(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.folder_item, parent, false);
        final FolderItemModel folder = getFolder(position);
        ((TextView) view.findViewById(R.id.folder_name)).setText(folder.getName());
        TextView unread = (TextView) view.findViewById(R.id.folder_unread);
        unread.setText(String.valueOf(folder.getUnreadCount()));
        // A count of 0 hides the badge; for example, 3 shows "3".
        unread.setVisibility(folder.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        View action = view.findViewById(R.id.folder_action);
        action.setVisibility(folder.isCleanable() ? View.VISIBLE : View.GONE);
        // The listener is set again on each bind, so a recycled row acts on the folder it shows
        // now and not on the one it showed before.
        action.setOnClickListener(v -> listener.onFolderActionRequested(folder));
        // The current folder id is read from CommonDataManager on each bind, so a change shows
        // only once the rows are drawn again.
        view.setActivated(folder.getId() == CommonDataManager.from(context).getCurrentFolderId());
        return view;
    }

    /**
     * Hears that the user asked for a folder's action.
     */
    public interface FolderActionListener<T> {
        void onFolderActionRequested(T folder);
    }
}
