/*
 * Binds message headers to mail list rows. setHeaders replaces the whole list from a copy, and
 * setSelected keeps only the selected message's id. On each bind, getView compares that id with
 * the row's header to set the activated state.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.logic.header.HeaderInfo;

/**
 * A mail list: sender, subject and the start of the text of each message, the unread ones in
 * bold, the selected one marked.
 */
public class MailListAdapter extends BaseAdapter {
    private final Context context;
    private final List<HeaderInfo> headers = new ArrayList<>();
    private String selectedId;

    public MailListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the headers, so the caller's later changes to its list do not reach the adapter.
     */
    public void setHeaders(List<HeaderInfo> headers) {
        this.headers.clear();
        this.headers.addAll(headers);
        notifyDataSetChanged();
    }

    public void setSelected(HeaderInfo header) {
        // Only the id is kept, so the mark stays on the same message after setHeaders loads new
        // header objects; null clears the mark.
        selectedId = header == null ? null : header.getMailMessageId();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return headers.size();
    }

    @Override
    public HeaderInfo getItem(int position) {
        return headers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row and not the message when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.mail_list_item, parent, false);
        HeaderInfo header = getItem(position);
        TextView from = (TextView) view.findViewById(R.id.mail_from);
        from.setText(header.getFrom());
        // NORMAL is set on purpose for read messages, so a recycled view that was bold for an
        // unread message loses the bold.
        from.setTypeface(null, header.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.mail_subject)).setText(header.getSubject());
        ((TextView) view.findViewById(R.id.mail_snippet)).setText(header.getSnippet());
        // The header's id is the receiver, so a null selectedId gives false and no row is marked.
        view.setActivated(header.getMailMessageId().equals(selectedId));
        return view;
    }

    /**
     * The screen that opens the message the user picks in a mail list.
     */
    public interface Host {
        void onHeaderClick(HeaderInfo header);
    }
}
