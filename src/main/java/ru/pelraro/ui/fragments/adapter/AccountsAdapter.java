/*
 * Keeps the carousel's account items and which one is selected, found by login when the list is
 * set. Each bind draws the placeholder avatar at full or half opacity and sends taps to the
 * profile listener: a tap asks to select that profile, a long tap asks to copy its login. The
 * highlighted position changes only through setAccounts, so a tap by itself moves no highlight
 * until the caller sets the list again.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.ui.fragments.view.AccountImageView;

/**
 * The carousel of accounts: the selected one is shown fully, the others faded. A tap selects an
 * account, a long tap copies its login.
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.Holder> {
    private final Context context;
    private final ProfileListener<MailboxProfile> listener;
    private final List<AccountItem> accounts = new ArrayList<>();
    /**
     * NO_POSITION when no account matches the selected login; then every avatar is drawn at half
     * opacity.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public AccountsAdapter(Context context, ProfileListener<MailboxProfile> listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setAccounts(List<AccountItem> items, String selectedLogin) {
        accounts.clear();
        accounts.addAll(items);
        // Reset before the search so a login missing from the new list leaves nothing selected
        // instead of a stale index from the old list.
        selectedPosition = RecyclerView.NO_POSITION;
        // The loop runs to the end, so if two items share the login the later one is selected.
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getProfile().getLogin().equals(selectedLogin)) {
                selectedPosition = i;
            }
        }
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.account_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final MailboxProfile profile = accounts.get(position).getProfile();
        holder.avatar.setImageResource(R.drawable.avatar_placeholder);
        holder.avatar.setContentDescription(profile.getLogin());
        // E.g. with selectedPosition 2 the third avatar is opaque and every other one is drawn at
        // alpha 0.5.
        holder.avatar.setAlpha(position == selectedPosition ? 1f : 0.5f);
        holder.itemView.setOnClickListener(v -> listener.selectProfile(profile));
        holder.itemView.setOnLongClickListener(v -> {
            listener.copyLoginToClipboard(profile);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final AccountImageView avatar;

        Holder(View itemView) {
            super(itemView);
            avatar = (AccountImageView) itemView.findViewById(R.id.account_avatar);
        }
    }
}
