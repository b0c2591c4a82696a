/*
 * Makes the drawer's three action rows, a cloud row, a loading row and a clear-spam row. Each row
 * takes its title from the app's strings through the stored context and holds the given Runnable
 * unchanged as its action.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;

import park.exchange.client.app.R;

/**
 * The drawer's action rows, titled from the app's strings.
 */
public class FolderHeaderBuilderImpl implements FolderHeaderBuilder {
    private final Context context;

    public FolderHeaderBuilderImpl(Context context) {
        this.context = context;
    }

    @Override
    public ConcatAdapter.ActionItem createCloudItem(Runnable action) {
        return new ConcatAdapter.ActionItem(context.getString(R.string.drawer_cloud), action);
    }

    @Override
    public ConcatAdapter.ActionItem createProgressItem(Runnable action) {
        return new ConcatAdapter.ActionItem(context.getString(R.string.drawer_loading), action);
    }

    @Override
    public ConcatAdapter.ActionItem createFooterItem(Runnable action) {
        return new ConcatAdapter.ActionItem(context.getString(R.string.drawer_clear_spam), action);
    }
}
