package ru.pelraro.ui.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * A menu floating over the open message: its main action, and the others once expanded. It shows
 * only while its activity (a Host) shows the message.
 */
public abstract class FloatingMenuFragment extends BaseMailFragment {
    private boolean expanded;
    private boolean replyEnabled = true;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateMenu();
    }

    protected boolean isExpanded() {
        return expanded;
    }

    protected void toggle() {
        expanded = !expanded;
        updateMenu();
    }

    public void collapse() {
        expanded = false;
        updateMenu();
    }

    protected boolean isReplyEnabled() {
        return replyEnabled;
    }

    public void setReplyEnabled(boolean enabled) {
        replyEnabled = enabled;
        updateMenu();
    }

    protected Host getMenuHost() {
        return (Host) getActivity();
    }

    /**
     * Shows the menu as its state and the host's message view are now; nothing before the menu
     * has its view.
     */
    public void updateMenu() {
        if (getView() != null) {
            getView().setVisibility(getMenuHost().isMailViewShown() ? View.VISIBLE : View.GONE);
            onUpdateMenu(getView());
        }
    }

    protected abstract void onUpdateMenu(View view);

    /**
     * The activity that shows the message the menu acts on.
     */
    public interface Host {
        boolean isMailViewShown();

        void onReplyClick();

        void onReplyAllClick();

        void onForwardClick();
    }
}
