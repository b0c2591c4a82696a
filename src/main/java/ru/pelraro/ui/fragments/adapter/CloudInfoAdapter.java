/*
 * Shows the drawer's cloud row only when it is both marked loaded and active, and holds the latest
 * cloud info for whoever draws or acts on the row.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;

import ru.pelraro.logic.content.UserMailCloudInfo;

/**
 * The drawer's cloud row, shown once the cloud info is loaded and the row is active.
 */
public class CloudInfoAdapter extends ActionItemAdapter {
    private boolean loaded;
    private boolean active;
    private UserMailCloudInfo cloudInfo;

    public CloudInfoAdapter(Context context, ConcatAdapter.ActionItem item) {
        super(context, item);
    }

    @Override
    boolean isShown() {
        return loaded && active;
    }

    /**
     * None of the setters notify observers; the row appears or disappears only when a redraw
     * follows.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCloudInfo(UserMailCloudInfo cloudInfo) {
        this.cloudInfo = cloudInfo;
    }

    public UserMailCloudInfo getCloudInfo() {
        return cloudInfo;
    }
}
