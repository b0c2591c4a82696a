/*
 * RecyclerView adapter over a copy of the presenter's thumbnail list. Each bind reads only the
 * image's bounds to size its aspect-ratio frame, loads the image from its file URI, and shows the
 * check box only when expanded. Taps go back to the presenter by adapter position. The presenter
 * flips the model's flag and then asks the view to rebind, so the adapter never changes a choice
 * itself.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;

/**
 * The picker's strip of recent images; a tap chooses an image through the presenter. Expanded, the
 * strip shows the check boxes.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {
    private final Context context;
    private final FilePickerPresenter presenter;
    private final List<ThumbnailViewModel> items = new ArrayList<>();
    /**
     * Whether rows show their check boxes; the presenter sets it through the view.
     */
    private boolean expanded;

    public ThumbnailAdapter(Context context, FilePickerPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    /**
     * Every row is rebound, because each check box's visibility depends on this flag.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        notifyDataSetChanged();
    }

    public void setItems(List<ThumbnailViewModel> thumbnails) {
        items.clear();
        // The list is copied but the models are shared, so a choice the presenter changes shows on
        // the next bind.
        items.addAll(thumbnails);
        notifyDataSetChanged();
    }

    /**
     * Both methods only rebind one row, and the new check state comes from the shared model.
     */
    public void selectItem(int position) {
        notifyItemChanged(position);
    }

    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, so onCreateViewHolder can inflate it directly.
        return R.layout.thumbnail_item;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ThumbnailViewModel item = items.get(position);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decodes only the header, so no pixels are allocated. outWidth and outHeight stay -1 when
        // the file can't be decoded.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.getFile().getPath(), bounds);
        ((AspectRatioFrameLayout) holder.itemView).setImageSize(new Point(bounds.outWidth, bounds.outHeight));
        holder.image.setImageURI(Uri.fromFile(item.getFile()));
        holder.check.setVisibility(expanded ? View.VISIBLE : View.GONE);
        holder.check.setChecked(item.isSelected());
    }

    class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final CheckBox check;

        Holder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.thumbnail_image);
            check = (CheckBox) itemView.findViewById(R.id.thumbnail_check);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION occurs while a row is being removed or before layout, and such
                    // taps are ignored.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        presenter.onThumbnailClicked(getAdapterPosition());
                    }
                }
            });
        }
    }
}
