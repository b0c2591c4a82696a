/*
 * Binds each entry of the edit strip into an attach_edit_item row: its title, and either its
 * formatted byte size or the cloud-link label when it is a MailAttacheEntry uploaded to the cloud.
 * The remove button reports the row's current adapter position to the removal listener; what
 * removal means is left to that listener, since this adapter changes no entries itself.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.UploadType;
import ru.pelraro.utils.FileSizeFormatter;

/**
 * The attachments of a mail being written: name, size (or "cloud link") and a remove button.
 */
public class EditAttachmentsAdapter extends BaseAttachmentsAdapter {
    public EditAttachmentsAdapter(Context context, List<MailAttacheEntry> entries, String login, OnRemoveListener removeListener) {
        super(context, entries, removeListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so viewType is ignored.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.attach_edit_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttachAdapterItem entry = getEntry(position);
        Holder view = (Holder) holder;
        view.name.setText(entry.getTitle());
        // Entries that are not a MailAttacheEntry always show their size.
        boolean cloud = entry instanceof MailAttacheEntry && ((MailAttacheEntry) entry).getUploadType() == UploadType.CLOUD;
        view.size.setText(cloud ? context.getString(R.string.attach_cloud_link)
                : FileSizeFormatter.formatSize(context, entry.getFileSizeInBytes()));
    }

    private class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;

        Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.attach_name);
            size = (TextView) itemView.findViewById(R.id.attach_size);
            // The click listener is set once per holder and reads the position only at click time,
            // so it stays right after the row is recycled or moved.
            itemView.findViewById(R.id.attach_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the row is being removed or the data changed before the
                    // next layout; such a click is dropped.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        removeListener.onRemove(getAdapterPosition());
                    }
                }
            });
        }
    }
}
