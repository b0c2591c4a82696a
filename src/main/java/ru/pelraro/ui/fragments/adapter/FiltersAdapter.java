/*
 * Binds each Filter into a filter_item row: the sender addresses joined by commas, and a sentence
 * naming the target folder, worded for threads or for messages. The adapter holds the three click
 * listeners and attaches them on every bind, so a handler learns which filter was acted on from
 * the tag. setFilters redraws at once, while the thread preference and the listeners take effect
 * only on the next bind.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.MailBoxFolder;

/**
 * The rows of the filter list: the senders and where their mail goes, with edit and delete
 * buttons. The row's filter_info child and both buttons carry the row's Filter as their tag.
 */
public class FiltersAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Holds the list passed in, not a copy, so the caller's later edits to it show at the next
     * redraw.
     */
    private List<Filter> filters = new ArrayList<>();
    private boolean threads;
    private View.OnClickListener infoClickListener;
    private View.OnClickListener editClickListener;
    private View.OnClickListener deleteClickListener;

    public FiltersAdapter(Context context) {
        this.context = context;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
        notifyDataSetChanged();
    }

    /**
     * Whether the account shows its mail as threads, which the rows' wording follows.
     */
    public void setThreadPreference(boolean threads) {
        this.threads = threads;
    }

    public void setInfoClickListener(View.OnClickListener listener) {
        infoClickListener = listener;
    }

    public void setEditClickListener(View.OnClickListener listener) {
        editClickListener = listener;
    }

    public void setDeleteClickListener(View.OnClickListener listener) {
        deleteClickListener = listener;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Filter getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The filter's own id, so a row's id follows its filter rather than its position.
        return filters.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.filter_item, parent, false);
        Filter filter = getItem(position);
        ((TextView) view.findViewById(R.id.filter_from)).setText(TextUtils.join(", ", filter.getFromEmails()));
        // A folder id that yields no name puts an empty string in the sentence rather than null.
        String folder = MailBoxFolder.getName(context, filter.getFolderId());
        ((TextView) view.findViewById(R.id.filter_action)).setText(context.getString(
                threads ? R.string.filter_moves_threads : R.string.filter_moves_messages,
                folder == null ? "" : folder));
        // Tags are set on every bind because rows are recycled; a reused row would otherwise
        // report the filter it showed before.
        view.findViewById(R.id.filter_info).setTag(filter);
        view.findViewById(R.id.filter_edit).setTag(filter);
        view.findViewById(R.id.filter_delete).setTag(filter);
        // Listeners are assigned again on each bind, so a row takes whichever listeners are set
        // when it is drawn; a null listener leaves that view with no click handler.
        view.setOnClickListener(infoClickListener);
        view.findViewById(R.id.filter_edit).setOnClickListener(editClickListener);
        view.findViewById(R.id.filter_delete).setOnClickListener(deleteClickListener);
        return view;
    }
}
