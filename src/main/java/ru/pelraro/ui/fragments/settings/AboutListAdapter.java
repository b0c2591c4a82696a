/*
 * Shows a RecyclerView list with exactly one tappable text row and passes each tap to a callback.
 * The view holder sets the title text and registers itself as the click listener when it is
 * created, so binding has nothing to do. Every tap calls onAboutClick on the AboutClickListener
 * passed to the constructor.
 */
package ru.pelraro.ui.fragments.settings;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import park.exchange.client.app.R;

import ru.pelraro.ui.fragments.utils.BaseRecyclerAdapter;

public class AboutListAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    private final AboutClickListener listener;
    private final String title;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAboutViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // The list always has one row; its text comes from the holder constructor, not from
        // onBindViewHolder.
        return 1;
    }

    public interface AboutClickListener {
        void onAboutClick();
    }

    public AboutListAdapter(String aboutTitle, AboutClickListener listener) {
        this.listener = listener;
        this.title = aboutTitle;
    }

    public AboutViewHolder createAboutViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The root of the layout must be a TextView or this cast fails; attachToRoot is false
        // because RecyclerView attaches item views itself.
        TextView textView = (TextView) inflater.inflate(R.layout.about_list_item, parent, false);
        return new AboutViewHolder(textView);
    }

    public class AboutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public AboutViewHolder(TextView itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setText(AboutListAdapter.this.title);
        }

        @Override
        public void onClick(View v) {
            listener.onAboutClick();
        }
    }
}
