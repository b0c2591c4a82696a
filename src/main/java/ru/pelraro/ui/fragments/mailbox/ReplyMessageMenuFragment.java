/*
 * Builds the reply menu's buttons and hands each tap to the menu host after collapsing the menu;
 * onUpdateMenu sets which buttons are shown and enabled from the expanded state and whether
 * replies are allowed.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import park.exchange.client.app.R;

/**
 * The open message's reply menu: reply, and, expanded, reply to all and forward. Reply and reply
 * to all are off where the message cannot be answered.
 */
public class ReplyMessageMenuFragment extends FloatingMenuFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reply_message_menu, container, false);
        // More only toggles between the collapsed and expanded states.
        view.findViewById(R.id.menu_more).setOnClickListener(v -> toggle());
        view.findViewById(R.id.menu_reply).setOnClickListener(v -> {
            // Collapsing comes before the host is told, so the menu is closed when the reply
            // starts.
            collapse();
            getMenuHost().onReplyClick();
        });
        view.findViewById(R.id.menu_reply_all).setOnClickListener(v -> {
            collapse();
            getMenuHost().onReplyAllClick();
        });
        view.findViewById(R.id.menu_forward).setOnClickListener(v -> {
            collapse();
            getMenuHost().onForwardClick();
        });
        return view;
    }

    @Override
    protected void onUpdateMenu(View view) {
        // Reply and reply to all share the one isReplyEnabled check.
        view.findViewById(R.id.menu_reply).setEnabled(isReplyEnabled());
        view.findViewById(R.id.menu_reply_all).setEnabled(isReplyEnabled());
        // Collapsed, only reply and more stay visible; expanding shows reply to all and forward.
        int visibility = isExpanded() ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.menu_reply_all).setVisibility(visibility);
        view.findViewById(R.id.menu_forward).setVisibility(visibility);
    }
}
