/*
 * Wraps another ListAdapter and passes every call through unchanged, except getView. For one
 * chosen position, getView gives the row a highlight background and a star shield badge. The
 * shield is inflated the first time it is needed and is then found again by its "promo_shield"
 * tag. This matters because recycled row views can keep a shield from earlier binds, and rows that
 * are not highlighted must hide it and clear the background.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import park.exchange.client.app.R;

public class PromoHighlightAdapter implements ListAdapter {

    private final ListAdapter delegate;
    private final Drawable highlight;

    /**
     * -1 means no row is highlighted.
     */
    private int highlightedPosition = -1;

    PromoHighlightAdapter(@NonNull Context context, @NonNull ListAdapter delegate) {
        this.delegate = delegate;
        // One ColorDrawable is built once, from the promo color, and reused as the background for
        // highlighted rows.
        highlight = new ColorDrawable(ContextCompat.getColor(context, R.color.promo_highlight));
    }

    /**
     * Values below -1 are clamped, so -5 is stored as -1 and turns the highlight off.
     */
    public void setHighlightedPosition(int highlightedPosition) {
        this.highlightedPosition = Math.max(highlightedPosition, -1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return delegate.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return delegate.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        delegate.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        delegate.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return delegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        return delegate.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return delegate.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return delegate.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = delegate.getView(position, convertView, parent);
        if (itemView != null) {
            // The delegate may return a recycled view, so the else branch must undo both the
            // shield and the background, or a row that was highlighted before would keep them.
            if (position == highlightedPosition) {
                View shield = getShield(itemView);
                shield.setVisibility(View.VISIBLE);
                itemView.setBackground(highlight);
            } else {
                View shield = itemView.findViewWithTag("promo_shield");
                if (shield != null) {
                    shield.setVisibility(View.GONE);
                }
                itemView.setBackground(null);
            }
        }
        return itemView;
    }

    /**
     * Reuses a shield found by tag. Otherwise it inflates the shield layout into the parent of the
     * android.R.id.title view, so item layouts must have that id inside a ViewGroup. Because
     * inflate with a non-null root returns the root, the ImageView is looked up inside the parent.
     */
    private View getShield(View itemView) {
        ImageView result = (ImageView) itemView.findViewWithTag("promo_shield");
        if (result == null) {
            View title = itemView.findViewById(android.R.id.title);
            ViewGroup parent = (ViewGroup) title.getParent();
            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            View shieldView = inflater.inflate(R.layout.promo_shield, parent);
            result = (ImageView) shieldView.findViewById(R.id.promo_shield);
            // The tag lets later getView calls on the same view find this shield instead of
            // inflating another one.
            result.setTag("promo_shield");
            result.setImageDrawable(createShieldDrawable(itemView.getContext()));
        }
        return result;
    }

    private Drawable createShieldDrawable(Context context) {
        int starPadding = context.getResources().getDimensionPixelSize(R.dimen.promo_settings_star_padding);
        Drawable background = ContextCompat.getDrawable(context, R.drawable.promo_shield);
        Drawable star = context.getDrawable(R.drawable.ic_star_promo_small);

        LayerDrawable result = new LayerDrawable(new Drawable[]{background, star});
        // Layer 1 is the star, inset on every side by the padding so the background shows around
        // it.
        result.setLayerInset(1, starPadding, starPadding, starPadding, starPadding);
        return result;
    }

    /**
     * Only a BaseAdapter delegate can be told to refresh; for any other ListAdapter this call does
     * nothing.
     */
    public void notifyDataChanged() {
        if (delegate instanceof BaseAdapter) {
            ((BaseAdapter) delegate).notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return delegate.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // Passed through because getView returns the delegate's own views, so the recycling pools
        // must match the delegate's view types.
        return delegate.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }
}
